package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Edge of the stop graph of a tour: the stop srcId leads to the stop destId.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class Connection {

	/**
	 * Required by default in Simple XML: an edge needs both ends.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String srcId;

	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String destId;

	public Connection() {
		super();
	}

	public String getSrcId() {
		return srcId;
	}

	public String getDestId() {
		return destId;
	}

}

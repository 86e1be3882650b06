package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Id of the root stop of a tour.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class RootStopRef {

	/**
	 * Required by default in Simple XML, like the other reference attributes.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String id;

	public RootStopRef() {
		super();
	}

	public String getId() {
		return id;
	}

}

package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Application-level resource of a tour (inside TourMetadata): an asset id with its usage.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class AppResource {

	/**
	 * Required by default in Simple XML, like the other reference attributes.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String id;

	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String usage;

	public AppResource() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getUsage() {
		return usage;
	}

}

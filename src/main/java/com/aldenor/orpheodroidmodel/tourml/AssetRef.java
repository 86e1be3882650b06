package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Reference to an asset by id, with the usage the asset has where it is referenced (image,
 * audio_media, thumbnail...).
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class AssetRef {

	/**
	 * Required by default in Simple XML, like the other reference attributes.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String id;

	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String usage;

	public AssetRef() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getUsage() {
		return usage;
	}

}

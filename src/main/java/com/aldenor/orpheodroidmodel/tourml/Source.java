package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * One downloadable file of an asset.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class Source {

	/**
	 * Required: the uri is what gets downloaded and what a saved source is found by.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String uri;

	/**
	 * MIME type such as image/jpeg or application/zip.
	 */
	@Attribute(required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String format;

	@Attribute(required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String part;

	/**
	 * Size in bytes. Not part of TourML: when absent it stays 0 and the download progress counts
	 * the source as 100.
	 */
	@Attribute(required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected int filesize;

	public Source() {
		super();
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getFormat() {
		return format;
	}

	public String getPart() {
		return part;
	}

	public int getFilesize() {
		return filesize;
	}

}

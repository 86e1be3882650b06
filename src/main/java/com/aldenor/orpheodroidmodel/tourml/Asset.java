package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * A media asset of a tour or an application: its sources (files to download), its contents
 * (texts) and its properties.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class Asset {

	/**
	 * Required: stops, metadata and configs reference assets by this id.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String id;

	@Attribute(required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String type;

	/**
	 * Inline lists, null when no such element is present.
	 */
	@ElementList(entry="Source", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<Source> sourceList;

	@ElementList(entry="Content", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<Content> contentList;

	@Element(name="PropertySet", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private PropertySet propertySet;

	public Asset() {
		super();
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public List<Source> getSourceList() {
		return sourceList;
	}

	public void setSourceList(List<Source> sourceList) {
		this.sourceList = sourceList;
	}

	public List<Content> getContentList() {
		return contentList;
	}

	public PropertySet getPropertySet() {
		return propertySet;
	}

}

/*
 * Maps a TourML stop element for the Simple XML framework, with every attribute and child in the
 * TourML namespace. The id and view attributes are required by default, so parsing a stop that
 * lacks either one fails, while Title, Description, PropertySet and the AssetRef entries are
 * optional. AssetRef entries are inline, which means they appear as repeated direct children of
 * the stop with no wrapping element.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class Stop {
	
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
    protected String id;
	
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
    protected String view;
	
	@Element(name="Title", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private String title;
	
	@Element(name="Description", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private String description;
	
	@ElementList(entry="AssetRef", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<AssetRef> assetRefList;

	
	@Element(name="PropertySet", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
    private PropertySet propertySet;
	
	public Stop() {
		super();
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getView() {
		return view;
	}
	public void setView(String view) {
		this.view = view;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Returns the stored list itself, and null when the stop had no AssetRef children, so callers
	 * must check for null before iterating.
	 */
	public List<AssetRef> getAssetRefList() {
		return assetRefList;
	}

	public void setAssetRefList(List<AssetRef> assetRefList) {
		this.assetRefList = assetRefList;
	}

	public PropertySet getPropertySet() {
		return propertySet;
	}

	public void setPropertySet(PropertySet propertySet) {
		this.propertySet = propertySet;
	}

}

/*
 * Maps the TourMetadata element of a TourML tour through Simple XML annotations, every child in
 * the TourML namespace. Every child is optional, so each getter may return null. The AppResource
 * and AssetRef lists are inline, so their elements sit directly under TourMetadata with no
 * wrapping element. Only getters are exposed: the Persister fills the fields while reading the
 * document.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * The TourMetadata element of a tour: title, root stop, application resources, asset references
 * and tour-level properties.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class TourMetadata {

	/**
	 * Read from the text of the Title element; with no Title element it stays null.
	 */
	@Element(name="Title", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private String title;

	@Element(name="RootStopRef", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private RootStopRef rootStopRef;

	/**
	 * Inline lists, null when no such element is present.
	 */
	@ElementList(entry="AppResource", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<AppResource> appResourceList;

	@ElementList(entry="AssetRef", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<AssetRef> assetRefList;

	/**
	 * PropertySet's own list is also null when it holds no Property, so reaching a tour property
	 * takes two null checks.
	 */
	@Element(name="PropertySet", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private PropertySet propertySet;

	public TourMetadata() {
		super();
	}

	public String getTitle() {
		return title;
	}

	public RootStopRef getRootStopRef() {
		return rootStopRef;
	}

	public List<AppResource> getAppResourceList() {
		return appResourceList;
	}

	public List<AssetRef> getAssetRefList() {
		return assetRefList;
	}

	public PropertySet getPropertySet() {
		return propertySet;
	}

}

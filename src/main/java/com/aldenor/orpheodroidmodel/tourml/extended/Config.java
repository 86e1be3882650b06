package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Theme and server configuration of the application: properties (colours as decimal ints, flags,
 * local server) and asset references by usage (theme images).
 */
public class Config{
	@Element(name="PropertySet", required = false)
	private PropertySet propertySet;

	@ElementList(required = false, entry="AssetRef", inline=true)
	private List<AssetRef> assetRefList;

	public PropertySet getPropertySet() {
		return propertySet;
	}

	public List<AssetRef> getAssetRefList() {
		return assetRefList;
	}
}

package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Named values of a tour, stop, asset, content or config.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class PropertySet {

	/**
	 * Inline list of Property elements, null when the set is empty.
	 */
	@ElementList(entry="Property", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<Property> list;

	public PropertySet() {
		super();
	}

	public List<Property> getList() {
		return list;
	}

}

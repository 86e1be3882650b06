package com.aldenor.orpheodroidmodel.tourml;

import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Root of a tour set document: the references of the tours to fetch. Each TourRef carries the
 * Path of its tour on the server.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class TourSet {

	/**
	 * Inline list of TourRef elements, null when the set lists none.
	 */
	@ElementList(entry="TourRef", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<TourRef> listTour;

	public TourSet() {
		super();
	}

	public List<TourRef> getListTour() {
		return listTour;
	}

}

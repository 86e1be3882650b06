package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Root of a TourML document: one guided tour with its metadata, stops, assets and the connections
 * between stops. Every element and attribute is read in the TourML namespace.
 */
@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
public class Tour {

	/**
	 * Required: the id names the saved tour file and the download task.
	 */
	@Attribute
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	protected String id;

	@Element(name="TourMetadata", required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private TourMetadata tourMetaData;

	/**
	 * Inline lists: Stop, Asset and Connection elements sit directly inside Tour. With none
	 * present, the list stays null rather than empty.
	 */
	@ElementList(entry="Stop", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<Stop> stopList;

	@ElementList(entry="Asset", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<Asset> assetList;

	@ElementList(entry="Connection", inline=true, required=false)
	@Namespace(prefix="tourml",reference="http://tapintomuseums.org/TourML")
	private List<Connection> connectionList;

	public Tour() {
		super();
	}

	public String getId() {
		return id;
	}

	public TourMetadata getTourMetaData() {
		return tourMetaData;
	}

	public List<Stop> getStopList() {
		return stopList;
	}

	public List<Asset> getAssetList() {
		return assetList;
	}

	public List<Connection> getConnectionList() {
		return connectionList;
	}

}

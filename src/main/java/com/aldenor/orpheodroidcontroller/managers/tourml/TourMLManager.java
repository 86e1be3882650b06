package com.aldenor.orpheodroidcontroller.managers.tourml;

import com.aldenor.orpheodroidmodel.tourml.AppResource;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is the TourML Manager, this will permit to acces to assets content, to have different properties or settings
 * about the tour and/or about a specific stop
 *
 */
public class TourMLManager {
	/**
	 * Shared by all callers. It is created on first use by getInstance.
	 */
	private static TourMLManager instance;
	
	/*
	 * The tour
	 */
	private Tour mTour;
	
	/**
	 * Constructor of this class
	 */
	private TourMLManager(){
		
	}
	
	/**
	 * Return instance singleton
	 * @return Instance singleton
	 */
	public static TourMLManager getInstance(){
		if(instance == null){
			instance = new TourMLManager();
		}
		
		return instance;
	}
	
	/**
	 * Return the corresponding properties
	 * @param stop
	 * @param propertyName
	 * @return String
	 */
	public String getProperty(Stop stop, String propertyName){
		// Names are compared ignoring case, and the first matching property in the stop's order
		// wins.
		if(stop!=null && stop.getPropertySet()!=null && stop.getPropertySet().getList()!=null){
			for(Property p : stop.getPropertySet().getList()){
				if(p.getName().equalsIgnoreCase(propertyName)){
					return p.getProperty();
				}
			}
		}
		
		return null;
	}

	/**
	 * Return the corresponding properties
	 * @param stop
	 * @param propertyNames
	 * @return String
	 */
	public String getProperty(Stop stop, Collection<String> propertyNames){
		if(stop!=null && stop.getPropertySet()!=null && stop.getPropertySet().getList()!=null){
			for(Property p : stop.getPropertySet().getList()){
				// The outer loop runs over the stop's properties, so their order decides, not the
				// order of the names. For example, names ["a","b"] with properties [b, a] return
				// b's value.
				for (String propertyName : propertyNames) {
				if(p.getName().equalsIgnoreCase(propertyName)){
					return p.getProperty();
				}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Return the corresponding properties
	 * @param tour
	 * @param propertyName
	 * @return String
	 */
	public String getProperty(Tour tour, String propertyName){
		// Same rule as for a stop, but read from the tour's metadata property set.
		if(tour!=null && tour.getTourMetaData()!=null && tour.getTourMetaData().getPropertySet()!=null && tour.getTourMetaData().getPropertySet().getList()!=null){
			for(Property p : tour.getTourMetaData().getPropertySet().getList()){
				if(p.getName().equalsIgnoreCase(propertyName)){
					return p.getProperty();
				}
			}
		}
		
		return null;
	}

	/**
	 * Return the corresponding properties
	 * @param tour
	 * @param propertyNames
	 * @return String
	 */
	public String getProperty(Tour tour, Collection<String> propertyNames){
		// As with stops, the order of the tour's properties decides which of several matching
		// names is returned.
		if(tour!=null && tour.getTourMetaData()!=null && tour.getTourMetaData().getPropertySet()!=null && tour.getTourMetaData().getPropertySet().getList()!=null){
			for(Property p : tour.getTourMetaData().getPropertySet().getList()){
				for (String propertyName : propertyNames) {
				if(p.getName().equalsIgnoreCase(propertyName)){
					return p.getProperty();
				}
				}
			}
		}
		
		return null;
	}

	
	/**
	 * Return the corresponding asset
	 * @param tour
	 * @param stop
	 * @param usage
	 * @return Asset
	 */
	public Asset getAsset(Tour tour, Stop stop, String usage){
		if(stop!=null && stop.getAssetRefList()!=null){
			for(AssetRef assetRef : stop.getAssetRefList()){
				// Usage is compared case-sensitively, unlike property names. A ref whose id
				// matches no asset is skipped, and the search goes on. tour must be non-null once
				// a usage matches.
				if(assetRef.getUsage().equals(usage)){
					for (Asset asset : tour.getAssetList()) {
						if(assetRef.getId().equals(asset.getId())){
							return asset;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Return the corresponding asset
	 * @param tour
	 * @param stop
	 * @param usageList
	 * @return Asset
	 */
	public Asset getAsset(Tour tour, Stop stop, List<String> usageList){
		if(stop!=null && stop.getAssetRefList()!=null){
			for(AssetRef assetRef : stop.getAssetRefList()){
				// The stop's ref order decides which usage wins, not the order of usageList.
				for (String usage : usageList) {
					if(assetRef.getUsage().equals(usage)){
						for (Asset asset : tour.getAssetList()) {
							if(assetRef.getId().equals(asset.getId())){
								return asset;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Return a source given the corresponding usage
	 * @param tour
	 * @param stop
	 * @param usage
	 * @return Source
	 */
	public Source getSource(Tour tour, Stop stop, String usage){
		if(stop!=null && stop.getAssetRefList()!=null){
			for(AssetRef assetRef : stop.getAssetRefList()){
				if(assetRef.getUsage().equals(usage)){
					for (Asset asset : tour.getAssetList()) {
						if(assetRef.getId().equals(asset.getId())){
							// Only the first source of the matched asset is returned; none without sources.
							if(asset.getSourceList()==null || asset.getSourceList().isEmpty())
								return null;
							return asset.getSourceList().get(0);
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Return a source given the corresponding usage
	 * @param tour
	 * @param usage
	 * @return Source
	 */
	public Source getSource(Tour tour, String usage){
		// tour must be non-null. Usage is matched ignoring case through the metadata's app
		// resources. The outer loop over assets means asset order decides when several resources
		// match.
		if(tour.getTourMetaData()!=null){
			for(Asset asset : tour.getAssetList()){
				if(tour.getTourMetaData().getAppResourceList()!=null){
					for (AppResource appResource : tour.getTourMetaData().getAppResourceList()) {
						if(appResource.getUsage().equalsIgnoreCase(usage) && asset.getId().equals(appResource.getId())){
							return asset.getSourceList().get(0);
						}
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Return the next stops of the given stops
	 * @param tour
	 * @param stop
	 * @return List<Stop>
	 */
	public List<Stop> getNextStops(Tour tour, Stop stop){
		// Never returns null. With no connections the list is empty, and duplicate connections add
		// the same stop twice.
		List<Stop> stops = new ArrayList<Stop>();
		
		if(tour!=null && tour.getConnectionList()!=null){
			for (Connection connection : tour.getConnectionList()) {
				// Source ids are compared ignoring case, while destination ids must match exactly.
				// stop must be non-null whenever the tour has connections.
				if(connection.getSrcId().equalsIgnoreCase(stop.getId())){
					
					for(Stop s : tour.getStopList()){
						if(s.getId().equals(connection.getDestId())){
							stops.add(s);
						}
					}
				}
			}
		}
		
		return stops;
	}
	
	/**
	 * Return a stop from his id
	 * @param tour
	 * @param stopId
	 * @return The stop with the given stopId
	 */
	public Stop getStopById(Tour tour, String stopId){
		// Ids must match exactly. The first stop with the id wins, and null means none matched.
		if(tour != null && tour.getStopList() != null){
			for(Stop stop : tour.getStopList()){
				if(stop.getId().equals(stopId))
					return stop;
			}
		}
		return null;
	}
	
	/**
	 * Keeps the given reference, which every caller of the singleton then shares.
	 */
	public void setCurrentTour(Tour tour){
		this.mTour = tour;
	}
	
	public Tour getCurrentTour(){
		return mTour;
	}
}

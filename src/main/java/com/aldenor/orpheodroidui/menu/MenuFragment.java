package com.aldenor.orpheodroidui.menu;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the representation of all fragments of the menu of
 * the audio guide application.
 *
 * @see Fragment
 */
public abstract class MenuFragment extends Fragment {
	
	/* VARIABLES */
	protected List<Asset> mAssets;
	protected List<Property> mProperties;
	protected Stop mStop;
	protected Tour mTour;
	protected Activity mParentActivity;
	protected IDataPersistence dataPersistence;
	protected Context mContext;
    // Flag indicate if current fragment is a popup fragment
	protected boolean isPopUp = false; 
	// Flag indicate if keycode have to be a prefix of the title in specific fragments (for map, card, audioguide, etc..) or not.
	// This flag is read on onCreateView method.
	protected boolean displayKeycodeBeforeTitle = false; 
	// POI keycode
	protected String keycode = null;

	/* METHODS */
	/**
	 * Mutator to call when the current fragment instance will be displayed in popup fragment
	 * @param is_popup true : display fragment into popup, false : else
	 */
	public void setPopUp(boolean is_popup) {
		isPopUp = is_popup;
	}
	
	
	
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     * @see Fragment#onCreate(android.os.Bundle)
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context is taken here so it is set before onCreateView builds DataFilesPersistence
		// with it.
		mContext = getContext();
	}
	
	 
	
    /**
     * Be sure to call the super class when overriding the following method 
     * (e.g: super.onCreateView(inflater, container, savedInstanceState)).
     * if you don't do this, these following fields will be null:
     * <ul>
     * 		<li>mStop (the current stop).</li>
     * 		<li>mProperties (the list of the stop properties).</li>
     * 		<li>mAssets (the list of the stop assets).</li>
     * </ul>
     * <P>Always return null.<P>
     * 
     * @see Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.e("DEBUG", "onCreateView MenuFragment");
		try {
			// Init and retrieve initial data for any menu fragment.
			final String stopId = getArguments().getString("STOP_ID");
			dataPersistence = new DataFilesPersistence(mContext);
			mTour = TourMLManager.getInstance().getCurrentTour();
			mStop = TourMLManager.getInstance().getStopById(mTour, stopId);
			mProperties = new ArrayList<Property>();
			mAssets = new ArrayList<Asset>();
			// Assets stay empty unless the stop, the tour and both of their lists exist.
			if (mStop != null && mTour != null && mTour.getAssetList() != null && mStop.getAssetRefList() != null) {
				// Ids match case-insensitively, and an asset is added once per matching ref, so
				// duplicate refs add it twice.
				for(Asset a : mTour.getAssetList()) {
					for (AssetRef aRef : mStop.getAssetRefList()) {
						if (a.getId().equalsIgnoreCase(aRef.getId())) {
							mAssets.add(a);
						}
					}
				}
				if (mStop.getPropertySet() != null) {
					// This replaces the empty list created above with the stop's property list.
					mProperties = mStop.getPropertySet().getList();
					for (Property p : mProperties) {
						// Only "true", in that exact case, turns the flag on. Nothing here turns
						// it off again.
						if (p.getName().equalsIgnoreCase("poi_display_keycode") && p.getProperty().equals("true")) {
							displayKeycodeBeforeTitle = true;
						}
						// If several keycode properties exist, the last one read wins.
						if (p.getName().equalsIgnoreCase("keycode") || p.getName().equalsIgnoreCase("poi_keycode")) {
							keycode = p.getProperty();
						}
					}
				}
			}
		} catch(Exception e) {
			// Any failure leaves the fields only partly filled, and the method still returns null.
			e.printStackTrace();
		}
		// Subclasses call this first and then inflate and return their own layout.
		return null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.e("DEBUG", "onAttach MenuFragment");
		// This stays null until the fragment is attached, so subclasses check it before use.
		mParentActivity = activity;
	}
	
	/**
         * Clean the fragment.
         */
	public abstract void clear();
	
	/**
         * Refresh the fragment, mostly update the action bar and layout.
         * 
         */
	public abstract void refresh();

}

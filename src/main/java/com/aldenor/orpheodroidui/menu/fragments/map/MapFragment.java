/*
 * Base map screen that, when its view is created, turns the current stop's "marker" asset
 * references into a list of MarkerProperties. For each marker it reads the image URI, title,
 * target stop and map or GPS coordinates from the tour's assets and stops. While resumed it
 * listens for location broadcasts and passes each fix to updateUserPosition, which concrete
 * subclasses implement. mStop and mTour come from MenuFragment and must be set before onCreateView
 * runs; markersProperties is the state this class exposes to subclasses.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class MapFragment extends MenuFragment {
	/**
	 * Rebuilt from scratch on each onCreateView call, so markers from an earlier view never pile
	 * up.
	 */
	protected List<MarkerProperties> markersProperties;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        markersProperties = new ArrayList<>();




        // A stop without asset references yields an empty list rather than an error.
        if(mStop.getAssetRefList() != null) {
            for(AssetRef ref : mStop.getAssetRefList()) {
                if(ref.getUsage().equals("marker")){
                    // Every tour asset is checked, not just the first match, so duplicate asset
                    // ids produce one marker each.
                    for (Asset asset : mTour.getAssetList()) {
                        if(ref.getId().equals(asset.getId())){
                            Asset marker = asset;
                            MarkerProperties markerProperties = new MarkerProperties();

                            List<Source> sources = marker.getSourceList();
                            // Only the first source is used as the marker image; with no sources,
                            // vignette stays null.
                            if (sources !=null && sources.size() > 0) {
                                Source source = sources.get(0);

                                markerProperties.vignette = source.getUri();
                            }

                            PropertySet ps = marker.getPropertySet();

                            if(ps != null && ps.getList() != null) {
                                Double longitude = null;
                                Double latitude = null;
                                Double x = null;
                                Double y = null;
                                // Later properties with the same name overwrite earlier ones.
                                for (Property p : ps.getList()) {
                                    if (p.getName().equals("poi_reference")) {
                                        markerProperties.stopUUID = p.getProperty();
                                    }

                                    if (p.getName().equals("image_size_auto")) {
                                        markerProperties.sizeAuto = Boolean.parseBoolean(p.getProperty());
                                    }

                                    if (p.getName().equals("title")) {
                                        markerProperties.title = p.getProperty();
                                    }

                                    // A non-numeric x or y is logged and skipped, leaving that
                                    // coordinate at its previous value, or null if none was parsed
                                    // yet.
                                    try {
                                        if (p.getName().equals("x")) {
                                            x = Double.parseDouble(p.getProperty());
                                        }

                                        if (p.getName().equals("y")) {
                                            y = Double.parseDouble(p.getProperty());
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // Rebuilt after each property once both coordinates are known,
                                    // so the final position holds the last parsed x and y; e.g.
                                    // x=0.4 then y=0.7 gives (0.4, 0.7) from the y property on.
                                    if(x != null && y != null) markerProperties.relativePosition = new XYPosition(x,y);


                                    try {
                                        if (p.getName().equals("longitude")) {
                                            longitude = Double.parseDouble(p.getProperty());
                                        }

                                        if (p.getName().equals("latitude")) {
                                            latitude = Double.parseDouble(p.getProperty());
                                        }
                                    } catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    // Same rule as the map position: set only once both values are
                                    // parsed, and it ends up holding the last valid pair.
                                    if(longitude != null && latitude != null) markerProperties.positionGPS = new GPSPosition(longitude, latitude);
                                }
                            }

                            // Linear scan without a break, so if several stops share the id the
                            // last one wins; with no match, stop stays null.
                            Stop stop = null;
                            for (Stop s:mTour.getStopList()){
                                if (s.getId().equals(markerProperties.stopUUID)){
                                    stop = s;
                                }
                            }

                            markerProperties.stop = stop;
                            // stopCode keeps its default "0" when no keycode value is returned.
                            String stopCode = TourMLManager.getInstance().getProperty(stop,"keycode");
                            if (stopCode != null)
                                markerProperties.stopCode = stopCode;

                            markersProperties.add(markerProperties);
                        }
                    }
                }
            }
        }


        Log.e("DEBUG","nombre markersProperties map found "+markersProperties.size());

        // No view is returned here; this base only prepares markersProperties.
        return null;
    }


    /**
     * Data collected for one marker; any field can stay null, or at its default, when the asset
     * lacks the matching property.
     */
    public class MarkerProperties {
        public XYPosition relativePosition;
        public GPSPosition positionGPS;
        public String stopUUID;
        public String vignette;
        public String title;
        public String stopCode = "0";
        public Stop stop;

        public boolean sizeAuto = false;

        protected MarkerProperties() {}
    }

    @Override
    public void onResume() {
        // Paired with the unregister in onPause.
        super.onResume();
        if (mContext != null)
            mContext.registerReceiver(receiverLocation, new IntentFilter(TriggerActivity.BROADCAST_ACTION_LOCATION));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mContext != null){
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // e.g. when mContext was null during onResume; the catch keeps onPause from crashing.
            try{
                mContext.unregisterReceiver(receiverLocation);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Extras are read with Bundle defaults, so a missing key arrives as 0.0 (or 0f for accuracy)
     * instead of failing; accuracy is read as a float.
     */
    public BroadcastReceiver receiverLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("DEBUG","onReceive");
            Bundle bundle = intent.getExtras();
            if (bundle !=null) {
                updateUserPosition(bundle.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_LONGITUDE),
                        bundle.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_LATITUDE),
                        bundle.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_ALTITUDE),
                        bundle.getFloat(TriggerActivity.BROADCAST_ACTION_LOCATION_ACCURACY));
            }


        }

    };

    /**
     * Called on the main thread for each location broadcast received while the fragment is
     * resumed.
     */
    public abstract void updateUserPosition(double longitude, double latitude, double altitude, float accuracy);
}

/*
 * Shows a stop's tour locations on a Mapbox map, greys out the ones already played, and saves the
 * area around them for offline use. onCreateView builds the style URL and prepares the marker
 * icons, then waits for the map to be ready before running displayMap. displayMap places one
 * marker per located stop, fits the camera to them, draws the stop's optional GeoJSON and starts
 * the offline download through saveMapOffline. refresh runs on every resume and swaps in grey
 * icons for stops played since. The marker list and the two icon maps keyed by stop UUID are the
 * state these methods share, and the map handle is only set once the map is ready.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.fragments.map.MapFragment;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Each marker keeps its stop UUID as its title. The click listener, displayMap and refresh all
 * depend on this to find the stop and its icons.
 */
public class StopMapBoxFragment extends MapFragment implements IMenuActionBar {

    /**
     * Markers now on the map: displayMap removes and rebuilds them, and refresh changes their
     * icons in place.
     */
    private List<Marker> markers = new ArrayList<>();
    private MapView mapView;
    /**
     * Normal icons keyed by stop UUID, filled by createMarkerIcons. Entries for stops with a
     * vignette only appear once the persistence callback has run.
     */
    private HashMap<String, Icon> markersIcon = new HashMap<>();
    /**
     * Grey icons keyed by stop UUID, used for stops that have already been played.
     */
    private HashMap<String, Icon> markersIconPressed = new HashMap<>();
    private Context mContext;
    /**
     * Null until onMapReady. displayMap and saveMapOffline read it, and they are only reached from
     * that callback.
     */
    private MapboxMap mapboxMap;
    /**
     * Zoom levels 11 to 17 inclusive are downloaded, and each extra level holds about four times
     * the tiles of the one below for the same area.
     */
    private static final int OFFLINE_MIN_ZOOM_TO_SAVE = 11;
    private static final int OFFLINE_MAX_ZOOM_TO_SAVE = 17;
    private TextView textViewOfflineSavingProgress;
    /**
     * Key of the single field in the offline region's metadata JSON; its value is the stop title.
     */
    private static final String OFFLINE_JSON_FIELD_REGION_NAME = "OFFLINE_JSON_FIELD_REGION_NAME";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // This context is used later by IconFactory and by the GeoJSON task.
        mContext = inflater.getContext();
        View layout = inflater.inflate(R.layout.stop_mapbox, container, false);

        mapView = (MapView) layout.findViewById(R.id.stop_mapbox_mapview);
        textViewOfflineSavingProgress = (TextView) layout.findViewById(R.id.stop_mapbox_offline_saving_progress);

        // The MapView has to receive onCreate before any other use. The lifecycle overrides below
        // pass on the other events.
        mapView.onCreate(savedInstanceState);

        // Icons are built before the map is requested, so the icon maps already hold entries when
        // displayMap reads them.
        createMarkerIcons();

        String accountName = getResources().getString(R.string.mapbox_account_name);
        // A non-null account name from the theme replaces the one in the resources.
        String accountNameFromTheme = ThemeManager.getInstance().getPropertyString("settings_mapbox_account_name");
        if (accountNameFromTheme != null)
        {
            accountName = accountNameFromTheme;
        }

        String uuid = getResources().getString(R.string.mapbox_default_style);
        // The stop's tour properties, looked up under the two listed keys, can replace the default
        // style id.
        String uuidFromTour = TourMLManager.getInstance().getProperty(mStop, Arrays.asList("map_mapbox_ID", "mapbox_uuid"));
        if (uuidFromTour != null)
        {
            uuid = uuidFromTour;
        }

        String url = "mapbox://styles/" + accountName + "/" + uuid;
        Log.e("DEBUG", "mapbox url " + url);

        mapView.setStyleUrl(url);

        // Everything that needs the map runs in this callback, after the style has been requested.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // The map is stored for displayMap, saveMapOffline and the marker listener, which
                // all run after this point.
                StopMapBoxFragment.this.mapboxMap = mapboxMap;

                mapboxMap.getUiSettings().setLogoEnabled(false);

                mapboxMap.getUiSettings().setAttributionEnabled(false);

                // The device location layer is turned on only when the gps boolean resource is
                // true.
                if (getResources().getBoolean(R.bool.gps)) {
                    mapboxMap.setMyLocationEnabled(true);
                }

                // The marker title holds the stop UUID, so a tap opens that stop. Returning true
                // marks the click as handled.
                StopMapBoxFragment.this.mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        ((IMenuActivity) mParentActivity).openStop(mTour.getId(), marker.getTitle());
                        return true;
                    }
                });
                displayMap();
            }
        });

        return layout;
    }

    /**
     * Rebuilds every marker from markersProperties and collects their positions into one bounds
     * builder. The camera move, the GeoJSON overlay and the offline region all depend on those
     * positions.
     */
    private void displayMap() {
        // Clear markers
        if (markers != null) {
            // Old markers are removed first, so a second run does not leave duplicates on the map.
            for (Marker m : markers) {
                mapboxMap.removeMarker(m);
            }
        }
        markers = new ArrayList<>();
        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        // Display all markers
        for (MapFragment.MarkerProperties markerProperty : markersProperties) {
            // Stops without a GPS position get no marker and are left out of the bounds.
            if (markerProperty.positionGPS != null) {
                double latitude = markerProperty.positionGPS.getLatitude();
                double longitude = markerProperty.positionGPS.getLongitude();
                LatLng position = new LatLng(latitude, longitude);

                // Check if stop presented or not
                boolean alreadyPlayed = false;

                // Linear scan of the played stops: the marker counts as played when any played
                // stop's id equals its UUID. A null UUID never matches.
                for (Stop stop : ((MenuActivity) (mParentActivity)).getStopsAlreadyPlayed()) {
                    if (markerProperty.stopUUID != null && stop.getId().equals(markerProperty.stopUUID)) {
                        alreadyPlayed = true;
                    }
                }

                // The lookup returns null when no icon was stored for this UUID, for example while
                // a vignette is still loading.
                Icon pinIcon;
                if (alreadyPlayed) {
                    pinIcon = markersIconPressed.get(markerProperty.stopUUID);
                }else{
                    pinIcon = markersIcon.get(markerProperty.stopUUID);
                }

                markers.add(mapboxMap.addMarker(new MarkerOptions().position(position).icon(pinIcon).setTitle(markerProperty.stopUUID)));

                latLngBoundsBuilder.include(position);

            }
        }
        // The Handler posts to the calling thread's looper and moves the camera 333 ms later.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                try {
                    // The bounds are padded by 200 px and the ease lasts 1000 ms. If the build
                    // fails, the empty catch leaves the camera where it was.
                    mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 200), 1000);
                }catch (Exception e){}
            }
        }, 333);

        // The GeoJSON overlay is drawn only when the stop defines a mapbox_geojson property.
        String geojsonString = TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson");
        if(geojsonString != null){
            DrawGeoJsonTask drawGeoJsonTask = new DrawGeoJsonTask(mContext, mapboxMap);
            // The task receives the map and the stop's GeoJSON text.
            drawGeoJsonTask.execute(TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson"));
        }

        // The offline region covers the same bounds as the markers. As for the camera, build()
        // throws when fewer than two stops have coordinates, and then no region is saved.
        LatLngBounds offlineBounds = null;
        try {
            offlineBounds = latLngBoundsBuilder.build();
        }catch (Exception e){}
        if (offlineBounds != null) {
            saveMapOffline(offlineBounds);
        }
    }

    //region OfflineMap

    private void saveMapOffline(LatLngBounds latLngBounds){
        // Set up the OfflineManager
        OfflineManager offlineManager = OfflineManager.getInstance(mParentActivity);

        // Bounding box for the offline region
        final LatLngBounds latLngBounds1 = latLngBounds;

        // Define the offline region
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                mapboxMap.getStyleUrl(),
                latLngBounds1,
                OFFLINE_MIN_ZOOM_TO_SAVE,
                OFFLINE_MAX_ZOOM_TO_SAVE,
                mParentActivity.getResources().getDisplayMetrics().density);

        // Set the metadata
        byte[] metadata;
        // With a stop titled "Hall A", this gives the metadata
        // {"OFFLINE_JSON_FIELD_REGION_NAME":"Hall A"}. If encoding fails, the region is created
        // with null metadata.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(OFFLINE_JSON_FIELD_REGION_NAME, mStop.getTitle());
            String json = jsonObject.toString();
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            metadata = json.getBytes();
        } catch (Exception exception) {
            Log.e("DEBUG", "Failed to encode metadata: " + exception.getMessage());
            metadata = null;
        }

        // Create the offline region and launch the download
        offlineManager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(OfflineRegion offlineRegion) {
                // Setting the region ACTIVE starts the tile download, and the observer set below
                // then reports its progress.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                // The progress label appears only after the region has been created.
                textViewOfflineSavingProgress.setVisibility(View.VISIBLE);
                // Monitor the download progress using setObserver
                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void onStatusChanged(OfflineRegionStatus status) {
                        // Calculate the download percentage
                        double percentage = status.getRequiredResourceCount() >= 0 ?
                                (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                                0.0;

                        // Example: 150 of 600 resources completed gives 25.0, shown as "25%". Once
                        // the download is complete, the label is hidden.
                        if (status.isComplete()) {
                            // Download complete
                            Log.e("DEBUG","Region downloaded successfully.");
                            textViewOfflineSavingProgress.setVisibility(View.GONE);
                        } else if (status.isRequiredResourceCountPrecise()) {
                            // Update the progress text
                            Log.e("DEBUG", "Save map offline : " + percentage + "%" );
                            // The int cast truncates, so 33.9 is shown as 33%.
                            String progress = "Save map offline : " + (int) percentage + "%";
                            // The text is updated only when the whole percentage changes, so
                            // repeated status calls do not reset the same label.
                            if (!progress.equals(textViewOfflineSavingProgress.getText())) {
                                textViewOfflineSavingProgress.setText(progress);
                            }
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError error) {
                        // If an error occurs, print to logcat
                        Log.e("DEBUG", "onError reason: " + error.getReason());
                        Log.e("DEBUG", "onError message: " + error.getMessage());
                        // Errors and the tile limit both hide the label, so it never stays on
                        // screen after the download stops.
                        textViewOfflineSavingProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        // Notify if offline region exceeds maximum tile count
                        Log.e("DEBUG", "Mapbox tile count limit exceeded: " + limit);
                        textViewOfflineSavingProgress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(String error) {
                // A creation failure is only logged, and the progress label was never shown.
                Log.e("DEBUG", "Error: " + error);
            }
        });

    }

    //end region Offline Map

    private void createMarkerIcons() {
        // Builds two base pins, one in the theme colour and one grey, and fills both icon maps for
        // each marker property.
        IconFactory iconFactory = IconFactory.getInstance(mContext);
        // mutate: the colours set below stay off the state shared by the resource's other drawables.
        Drawable iconDrawable = getResources().getDrawable(R.drawable.mapbox_marker).mutate();
        // The cast requires the current layer of the marker drawable to be a GradientDrawable.
        GradientDrawable bgShape = (GradientDrawable) iconDrawable.getCurrent();
        // The theme background colour is applied only when the theme defines it; otherwise the
        // drawable keeps its own colour.
        if (ThemeManager.getInstance().getProperty("theme_map_marker_bg_color") != null) {
            bgShape.setColor(ThemeManager.getInstance().getProperty("theme_map_marker_bg_color"));
        }
        Bitmap defaultMarkerBmp = Image.drawableToBitmap(iconDrawable);

        // A second, separately mutated drawable is loaded so the grey colour does not change the
        // bitmap already made.
        iconDrawable = getResources().getDrawable(R.drawable.mapbox_marker).mutate();
        bgShape = (GradientDrawable) iconDrawable.getCurrent();
        bgShape.setColor(Color.GRAY);
        Bitmap pressedMarkerBmp = Image.drawableToBitmap(iconDrawable);

        for (MarkerProperties markerProperty : markersProperties) {
            if (markerProperty.vignette != null) {
                // Stops with a vignette use its image as their icon instead of a numbered pin, and
                // both of their icons are stored inside the callback.
                dataPersistence.getSourceByUri(markerProperty.vignette, new PersistenceHandler() {

                    @Override
                    public void onSuccessLoadSource(SourceDB source) {
                        Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, source.getFilePath());

                        Icon icon = iconFactory.fromBitmap(bmp);

                        markersIcon.put(markerProperty.stopUUID, icon);

                        // Grayscale copy of the vignette for already played stops
                        Bitmap bmpResult = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmpResult);
                        Paint paint = new Paint();
                        ColorMatrix colorMatrix = new ColorMatrix();
                        // A saturation of 0 maps every pixel to its grey luminance. Drawing
                        // through this filter gives a grey copy of the vignette.
                        colorMatrix.setSaturation(0);
                        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                        paint.setColorFilter(filter);
                        canvas.drawBitmap(bmp, 0, 0, paint);
                        Icon pressedIcon = iconFactory.fromBitmap(bmpResult);
                        markersIconPressed.put(markerProperty.stopUUID, pressedIcon);


                    }
                });
            } else {
                // The template is copied because writeOnBitmap draws into its bitmap in place, and
                // the same template is reused for every stop. The stop code, for example "12", is
                // drawn on the copy.
                Bitmap icon = writeOnBitmap(defaultMarkerBmp.copy(Bitmap.Config.ARGB_8888, true), markerProperty.stopCode);
                Icon customIcon = iconFactory.fromBitmap(icon);
                markersIcon.put(markerProperty.stopUUID, customIcon);

                // The grey pin gets the same stop code, so a played stop keeps its number.
                icon = writeOnBitmap(pressedMarkerBmp.copy(Bitmap.Config.ARGB_8888, true), markerProperty.stopCode);
                customIcon = iconFactory.fromBitmap(icon);
                markersIconPressed.put(markerProperty.stopUUID, customIcon);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView must resume before refresh, which updates the icons after a stop has been
        // played elsewhere.
        mapView.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float precision) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void refresh() {
        // The icon pass below only switches markers to grey; no branch switches a marker back to
        // its normal icon.
        updateActionBar();
        // Change markers icons
        for (Marker marker : markers) {
            // Check if stop presented or not
            boolean alreadyPlayed = false;
            for (Stop stop : ((MenuActivity) (mParentActivity)).getStopsAlreadyPlayed()) {
                // This matches on the title because it holds the stop UUID, the same key the icon
                // maps use.
                if (marker.getTitle() != null && stop.getId().equals(marker.getTitle())) {
                    alreadyPlayed = true;
                }
            }

            if (alreadyPlayed) {
                marker.setIcon(markersIconPressed.get(marker.getTitle()));
            }
        }
        // isAdded guards getResources, which throws while the fragment is detached.
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
            if (mapView != null) {
                // A zero delay posts requestLayout to the view's message queue, so it runs after
                // the current pass instead of during it.
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mapView.requestLayout();
                    }
                }, 0);
            }
        }
    }

    @Override
    public void updateActionBar() {
        // As a pop-up, the fragment always shows a back button that closes the pop-up. Otherwise
        // it touches the action bar only when it is the current fragment.
        if (isPopUp) {
            OrpheoActionBar orpheoActionBar = ((MenuActivity) (mParentActivity)).getOrpheoActionBar();
            TextView titleTextView = orpheoActionBar.getTitleTextView();
            if (mStop != null && mStop.getTitle() != null) {
                if (displayKeycodeBeforeTitle && keycode != null) {
                    // Example: keycode "K12" and title "Hall" give "K12 - Hall".
                    titleTextView.setText(keycode + " - " + mStop.getTitle());
                } else {
                    titleTextView.setText(mStop.getTitle());
                }
            }
            orpheoActionBar.displayBack();
            orpheoActionBar.setOnClickBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("DEBUG", "setOnClickListener closeLastPopUpFragment from map");
                    ((MenuActivity) mParentActivity).closeLastPopUpFragment();
                }
            });
        } else if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            OrpheoActionBar orpheoActionBar = ((MenuActivity) (mParentActivity)).getOrpheoActionBar();
            TextView titleTextView = orpheoActionBar.getTitleTextView();
            if (mStop != null && mStop.getTitle() != null) {
                if (displayKeycodeBeforeTitle && keycode != null) {
                    titleTextView.setText(keycode + " - " + mStop.getTitle());
                } else {
                    titleTextView.setText(mStop.getTitle());
                }
            }
            // The menu_display_back resource decides whether back delegates to the activity or is
            // hidden.
            if (mContext.getResources().getBoolean(R.bool.menu_display_back)) {
                orpheoActionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mParentActivity.onBackPressed();
                    }
                });
            } else {
                orpheoActionBar.hideBack();
            }
        }
    }


    /**
     * Draws white, centred, anti-aliased text onto the bitmap in place and returns that same
     * bitmap, so the bitmap must be mutable. For a 100 × 120 px pin at density 2, the text is 40
     * px tall and its baseline sits at y = 60 + 14 = 74, with x = 50.
     */
    public Bitmap writeOnBitmap(Bitmap bitmap, String text) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(Image.convertDpToPixel(mParentActivity, 20));
        paint.setTextAlign(Paint.Align.CENTER);
        float top = Image.convertDpToPixel(mParentActivity, 7);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() / 2 + top, paint);
        return bitmap;
    }

}

/*
 * Shows a map stop's picture on a zoomable tile view, with a marker per stop and, when the map is
 * geo-referenced, the user's GPS position. onCreateView builds everything in a fixed order: the
 * picture loads through the persistence layer, then GeoReference is derived from the marker
 * properties, then the markers are added, each taking GeoReference's pixels-per-metre ratio, and
 * tinted if their stop was already played. A scale listener resizes every marker and the user dot
 * on zoom, and updateUserPosition turns each later GPS fix into pixels through GeoReference.
 * refresh, run on resume, re-tints played stops, redraws the markers and updates the action bar.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.IMenuActivity;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Image map of a map stop on a TileView: the stop's "image" asset is the picture, each "marker"
 * asset a marker at its x/y pixel position (its vignette, else a text marker with its title),
 * played stops marked as visited, and a tap on a marker opens its poi_reference stop. Two markers
 * that also carry latitude/longitude place the user's position on the picture and give the
 * pixels per metre of the trigger and accuracy circles.
 */
public class StopMapFragment extends MapFragment implements IMenuActionBar {

    /**
     * Created anew in each onCreateView; the picture, every marker, the user dot and the scale
     * listener all live on it.
     */
    private MyTileView tileView;
    /**
     * Every marker placed by addMarkers, kept so they can be resized on zoom, re-tinted and
     * redrawn on refresh.
     */
    private List<Marker> markers = new ArrayList<>();
    /**
     * Created by the first updateUserPosition that has a geo-reference, and only moved after that.
     */
    private MarkerUserPosition markerUserPosition;
    private GeoReference geoReference;
    /**
     * Pixels of the picture per metre on the ground, given to each marker for its circles; 0 when
     * the map has no geo-reference.
     */
    private double ratioMapPixelMeter = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.stop_map, container, false);
        FrameLayout mapLayout = (FrameLayout) layout.findViewById(R.id.stop_map_layout);

        // Markers draw through MenuActivity (debug mode, GPS triggers), so they take it as context.
        tileView = new MyTileView(mParentActivity);
        mapLayout.addView(tileView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Reset because the fragment's fields outlive its view, so a second onCreateView starts
        // without markers or a user dot tied to the previous tile view.
        markers = new ArrayList<>();
        markerUserPosition = null;

        loadMapImage();

        // Must come before addMarkers, which passes ratioMapPixelMeter to each marker; the result
        // is null unless two markers carry both a pixel and a GPS position.
        geoReference = GeoReference.from(markersProperties);
        ratioMapPixelMeter = geoReference != null ? geoReference.pixelsPerMeter : 0;

        addMarkers();

        // On zoom, each marker and the user dot recompute their size from the new scale, so they
        // keep pace with the picture.
        tileView.registerForScaleChanged(new MyTileView.ScaleChangedListener() {
            @Override
            public void onScaleChanged(float scale, float previous) {
                for (Marker marker : markers) {
                    marker.updateSize(scale);
                }
                if (markerUserPosition != null) {
                    markerUserPosition.updateSize(scale);
                }
            }
        });

        // A position the application already knows is shown at once rather than after the next
        // fix; longitude is passed before latitude.
        Location location = ((OrpheoApplication) mParentActivity.getApplicationContext()).getLocation();
        if (location != null) {
            updateUserPosition(location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy());
        }

        updateActionBar();
        return layout;
    }

    /**
     * The picture's pixel size is the map size; once the map view has its size, the picture is
     * scaled to fit in it.
     */
    private void loadMapImage() {
        // Only the first source of the stop's image asset is used; without one the picture stays
        // empty, but the markers are still placed.
        Asset mapAsset = TourMLManager.getInstance().getAsset(mTour, mStop, "image");
        if (mapAsset == null || mapAsset.getSourceList() == null || mapAsset.getSourceList().isEmpty()) {
            Log.e("DEBUG", "StopMapFragment: no map image for stop " + (mStop != null ? mStop.getId() : null));
            return;
        }

        Source source = mapAsset.getSourceList().get(0);
        // The handler receives the stored record of the source, whose file path is then decoded.
        dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB sourceDB) {
                Bitmap bmp = Image.createBitmapFromAssetPaht(mContext, sourceDB.getFilePath());
                if (bmp == null) {
                    Log.e("DEBUG", "StopMapFragment: map bmp is null");
                    return;
                }

                // Markers are placed in pixels of the original picture, which the decoded bitmap
                // may be a down-sampled copy of.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Decoding only the bounds reads the file's width and height without allocating
                // pixels, so a 4000x3000 picture gives a 4000x3000 map whatever size the bitmap
                // was decoded at.
                BitmapFactory.decodeFile(sourceDB.getFilePath(), bounds);
                tileView.setSize(bounds.outWidth, bounds.outHeight);
                ImageView imageView = new ImageView(mContext);
                // FIT_XY stretches the bitmap over the whole base size, so a down-sampled bitmap
                // still lines up with the marker pixels.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(bmp);
                // Index 0 makes the picture the first child, so it is drawn beneath the views
                // added before it.
                tileView.addView(imageView, 0);

                final MyTileView mapView = tileView;
                // Posted so it runs once the view has been laid out, and a view still at 0x0 keeps
                // its scale. For a 1080x1920 view and a 2000x3000 picture the scale is min(0.54,
                // 0.64) = 0.54: the width fits exactly and bands remain above and below.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                            mapView.setScale(Math.min(mapView.getWidth() / (float) mapView.getBaseWidth(), mapView.getHeight() / (float) mapView.getBaseHeight()));
                        }
                    }
                });
            }
        });
    }

    private void addMarkers() {
        for (final MarkerProperties markerProperties : markersProperties) {
            // A marker without a pixel position cannot be placed, so it is skipped.
            if (markerProperties.relativePosition == null) {
                continue;
            }

            Bitmap vignette = null;
            if (markerProperties.vignette != null) {
                // The one-element array lets the anonymous handler hand its bitmap back; vignette
                // is read from it right after getSourceByUri returns.
                final Bitmap[] loaded = new Bitmap[1];
                dataPersistence.getSourceByUri(markerProperties.vignette, new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(SourceDB sourceDB) {
                        loaded[0] = Image.createBitmapFromAssetPaht(mContext, sourceDB.getFilePath());
                    }
                });
                vignette = loaded[0];
            }

            final Marker marker;
            if (vignette != null) {
                final MarkerImage markerImage = new MarkerImage(mParentActivity, vignette, markerProperties.sizeAuto, ratioMapPixelMeter);
                // Grey while pressed, as long as the finger is down.
                markerImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            markerImage.setAutoBitmapTouchDown();
                        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            markerImage.setOrignalBitmap();
                            // Checked again on release, so a played stop's marker shows as visited
                            // once the pressed state ends.
                            markVisited(markerImage, getStopsAlreadyPlayedIds());
                        }
                        // Returning false leaves the event unconsumed, so the click listener below
                        // still opens the stop.
                        return false;
                    }
                });
                marker = markerImage;
            } else {
                // A marker with no vignette bitmap shows its title as text, or its stop code when
                // it has no title.
                marker = new MarkerAuto(mParentActivity, markerProperties.title != null ? markerProperties.title : markerProperties.stopCode, ratioMapPixelMeter);
            }

            marker.tour = mTour;
            marker.stop = markerProperties.stop;
            marker.title = markerProperties.title;
            marker.positionAbsolute = markerProperties.relativePosition;
            marker.positionGPS = markerProperties.positionGPS;

            // Only markers with a poi_reference stop react to clicks, and that stop is opened
            // within the tour currently shown.
            if (markerProperties.stopUUID != null) {
                marker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IMenuActivity) mParentActivity).openStop(mTour.getId(), markerProperties.stopUUID);
                    }
                });
            }

            // The -0.5 anchors shift the marker by half its width and height so it is centred on
            // its pixel; its size is then matched to the current zoom.
            tileView.addMarker(marker, markerProperties.relativePosition.getX(), markerProperties.relativePosition.getY(), -0.5f, -0.5f);
            marker.updateSize(tileView.getScale());
            markers.add(marker);
        }

        // Tints the markers whose stops have already been played.
        markVisited();
    }

    private void markVisited() {
        // Without the activity there is no list of played stops to read.
        if (mParentActivity == null) {
            return;
        }
        Set<String> playedIds = getStopsAlreadyPlayedIds();
        for (Marker marker : markers) {
            markVisited(marker, playedIds);
        }
    }

    /**
     * A played stop's text marker takes the grey background, an image marker is tinted with
     * map_poi_already_visited_bg.
     */
    private void markVisited(Marker marker, Set<String> playedIds) {
        // A marker without a stop, or whose stop id is not among the played ones, keeps its look.
        if (marker.stop == null || !playedIds.contains(marker.stop.getId())) {
            return;
        }
        if (marker instanceof MarkerAuto) {
            ((MarkerAuto) marker).setBackgroundSelected();
        } else if (marker.getBackground() != null) {
            // MULTIPLY tints the existing background drawable rather than replacing it; an image
            // marker without a background is left unchanged.
            marker.getBackground().setColorFilter(getResources().getColor(R.color.map_poi_already_visited_bg), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * The played stops from MenuActivity are collected by id into a set, so each marker's check is
     * a lookup.
     */
    private Set<String> getStopsAlreadyPlayedIds() {
        Set<String> ids = new HashSet<>();
        for (Stop stop : ((MenuActivity) mParentActivity).getStopsAlreadyPlayed()) {
            ids.add(stop.getId());
        }
        return ids;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the stops played while the fragment was in the background.
        refresh();
    }

    /**
     * Places the user's dot and accuracy halo; nothing without two GPS reference markers.
     */
    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {
        // Also ignored before onCreateView has built the tile view, or while the fragment has no
        // activity.
        if (geoReference == null || tileView == null || mParentActivity == null) {
            return;
        }

        // With the reference traced in GeoReference (origin at pixel 100, 200 and 2 pixels per
        // metre, north up), a fix 50 m north of the first marker lands at pixel (100, 100).
        XYPosition position = geoReference.toPixel(longitude, latitude);
        if (markerUserPosition == null) {
            markerUserPosition = new MarkerUserPosition(mParentActivity, getResources().getColor(R.color.map_user_position_bg), ratioMapPixelMeter);
            tileView.addMarker(markerUserPosition, position.getX(), position.getY(), -0.5f, -0.5f);
            markerUserPosition.updateSize(tileView.getScale());
        } else {
            // Later fixes move the existing marker rather than adding another one.
            tileView.moveMarker(markerUserPosition, position.getX(), position.getY());
        }
        markerUserPosition.positionAbsolute = position;
        markerUserPosition.positionGPS = new GPSPosition(longitude, latitude);
        // Android reports accuracy in metres, the unit of the ratioMapPixelMeter given to this
        // marker.
        markerUserPosition.setAccuracy(accuracy);
        markerUserPosition.invalidate();
    }

    @Override
    public void clear() {
    }

    @Override
    public void refresh() {
        updateActionBar();
        markVisited();
        // The trigger circles of debug mode follow the action bar's debug flag.
        for (Marker marker : markers) {
            marker.invalidate();
        }
        // The forced layout only happens when menu_force_fragments_redraw_layout is set. isAdded
        // guards getResources, which needs an attached fragment, and the 0 ms delay still defers
        // requestLayout until the current message has been handled.
        if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout) && tileView != null) {
            tileView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tileView.requestLayout();
                }
            }, 0);
        }
    }

    /**
     * In a popup the back button closes the last popup. Otherwise the action bar is only changed
     * while this fragment is the current one.
     */
    @Override
    public void updateActionBar() {
        if (mParentActivity == null) {
            return;
        }
        if (isPopUp) {
            OrpheoActionBar orpheoActionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
            setTitle(orpheoActionBar.getTitleTextView());
            orpheoActionBar.displayBack();
            orpheoActionBar.setOnClickBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MenuActivity) mParentActivity).closeLastPopUpFragment();
                }
            });
        } else if (((MenuActivity) mParentActivity).isCurrentFragment(this)) {
            OrpheoActionBar orpheoActionBar = ((MenuActivity) mParentActivity).getOrpheoActionBar();
            setTitle(orpheoActionBar.getTitleTextView());
            // menu_display_back decides whether the back button runs the activity's back handling
            // or is hidden.
            if (mParentActivity.getResources().getBoolean(R.bool.menu_display_back)) {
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
     * For example, keycode 12 and title Garden give "12 - Garden"; a stop without a title leaves
     * the text unchanged.
     */
    private void setTitle(TextView titleTextView) {
        if (mStop != null && mStop.getTitle() != null) {
            if (displayKeycodeBeforeTitle && keycode != null) {
                titleTextView.setText(keycode + " - " + mStop.getTitle());
            } else {
                titleTextView.setText(mStop.getTitle());
            }
        }
    }

    /**
     * GPS to picture pixels from two reference markers (x/y and latitude/longitude): a scale and a
     * rotation of the local east/north metres around the first marker, so the picture needs no
     * north-up orientation.
     */
    private static class GeoReference {

        /**
         * Metres per degree of latitude, also used for longitude once it is scaled by the cosine
         * of the reference latitude.
         */
        private static final double METERS_PER_DEGREE = 111320;

        private double x0;
        private double y0;
        private double latitude0;
        private double longitude0;
        private double cosLatitude0;
        /**
         * kReal and kImaginary form the complex factor k: its modulus is pixels per metre and its
         * argument is the picture's rotation.
         */
        private double kReal;
        private double kImaginary;
        private double pixelsPerMeter;

        /**
         * The first marker that has both positions becomes the origin, and the next one at a
         * different GPS spot fixes k; the result is null when no such pair exists.
         */
        static GeoReference from(List<MarkerProperties> markersProperties) {
            MarkerProperties first = null;
            for (MarkerProperties markerProperties : markersProperties) {
                if (markerProperties.relativePosition == null || markerProperties.positionGPS == null) {
                    continue;
                }
                if (first == null) {
                    first = markerProperties;
                    continue;
                }

                GeoReference reference = new GeoReference();
                reference.x0 = first.relativePosition.getX();
                reference.y0 = first.relativePosition.getY();
                reference.latitude0 = first.positionGPS.getLatitude();
                reference.longitude0 = first.positionGPS.getLongitude();
                reference.cosLatitude0 = Math.cos(Math.toRadians(reference.latitude0));

                // Metres as a complex number east - i * north (pixel y grows southwards); the pixel
                // offset is that number times k.
                double[] z = reference.toLocal(markerProperties.positionGPS.getLongitude(), markerProperties.positionGPS.getLatitude());
                double dx = markerProperties.relativePosition.getX() - reference.x0;
                double dy = markerProperties.relativePosition.getY() - reference.y0;
                double norm = z[0] * z[0] + z[1] * z[1];
                // A marker at the same GPS spot as the origin gives no direction, so the search
                // goes on with the markers that follow.
                if (norm == 0) {
                    continue;
                }
                // k = d / z, computed as d times the conjugate of z over the squared modulus of z.
                // For example, with the origin at pixel (100, 200) and a second marker at (300,
                // 200) lying 100 m east: z = (100, 0) and d = (200, 0), so kReal = 2, kImaginary =
                // 0 and there are 2 pixels per metre. Had that marker lain 100 m north, z = (0,
                // -100) would give kReal = 0 and kImaginary = 2, a quarter turn.
                reference.kReal = (dx * z[0] + dy * z[1]) / norm;
                reference.kImaginary = (dy * z[0] - dx * z[1]) / norm;
                reference.pixelsPerMeter = Math.hypot(reference.kReal, reference.kImaginary);
                return reference;
            }
            return null;
        }

        private double[] toLocal(double longitude, double latitude) {
            // Equirectangular approximation: a degree of longitude shrinks with the cosine of
            // latitude, so at latitude 60 it spans half of 111320 m.
            double east = (longitude - longitude0) * METERS_PER_DEGREE * cosLatitude0;
            double north = (latitude - latitude0) * METERS_PER_DEGREE;
            // North is negated so the imaginary part grows downwards, as pixel y does.
            return new double[]{east, -north};
        }

        XYPosition toPixel(double longitude, double latitude) {
            double[] z = toLocal(longitude, latitude);
            // The pixel is the origin plus the complex product k times z; with k = 2, a point 50 m
            // north has z = (0, -50) and maps from origin (100, 200) to (100, 100).
            return new XYPosition(x0 + kReal * z[0] - kImaginary * z[1], y0 + kReal * z[1] + kImaginary * z[0]);
        }
    }
}

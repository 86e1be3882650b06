/*
 * Robolectric tests that open the sample maps tour in its menu and check its two map pages: the
 * tile image map on page 0 and the Mapbox map on page 1. The GeoJSON drawing task and image marker
 * sizing are also tested on their own. The page, tileView and pager helpers reach the views,
 * location feeds GPS fixes through the shadow LocationManager, and assertStarted reads the stop
 * screens that taps open. The SampleTour rule opens the tour and drives the menu's lifecycle,
 * while await and idle wait for asynchronous work.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import static com.aldenor.orpheodroidui.SampleTour.await;
import static com.aldenor.orpheodroidui.SampleTour.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuPagerAdapter;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.DrawGeoJsonTask;
import com.aldenor.orpheodroidui.menu.fragments.map.mapbox.StopMapBoxFragment;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.qozix.tileview.TileView;
import com.qozix.tileview.markers.MarkerLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The image map and the Mapbox map from the menu of the sample maps tour, on a GPS build (mcc907). Floor 1's
 * markers A (100, 80) and B (300, 220) are its GPS reference points at 1 px per metre, north up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc907")
public class MapsTest {
    /**
     * Asset path of the tour, passed with MAPS_ID to the rule's open and download.
     */
    private static final String MAPS = "tours/maps.xml";
    private static final String MAPS_ID = "22222222-bbbb-4bbb-8bbb-000000000070";

    /**
     * The rule opens the tour, keeps the tour object and holds the menu's lifecycle controller
     * (sample.menu) used for pause and resume.
     */
    @Rule
    public SampleTour sample = new SampleTour();

    /**
     * Set only by tests that open the menu; pager and page read it, so they work only after
     * sample.open or openMenu.
     */
    private MenuActivity menu;
    private Application app;

    /**
     * Runs before each test, ahead of any menu opening, so the fixes sent by location find the
     * permission already granted.
     */
    @Before
    public void grantLocation() {
        // Kept for resources, shadow permissions and the started-activity queue.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void imageMapTabPlacesMarkersAndUserAndOpensStopsMapStopAndPopup() throws Exception {
        menu = sample.open(MAPS, MAPS_ID);
        // The adapter's item 0 is cast to the image map fragment, so this fails if the pages
        // change order.
        StopMapFragment map = (StopMapFragment) page(0);
        TileView tiles = tileView(map);
        // The base size is the floor picture in unscaled pixels, the same space as the marker
        // coordinates checked by assertAt.
        assertEquals(400, tiles.getBaseWidth());
        assertEquals(300, tiles.getBaseHeight());
        assertNotNull(((ImageView) tiles.getChildAt(0)).getDrawable());
        MarkerLayout markers = tiles.getMarkerLayout();
        // Four floor 1 markers: A, B, the "Floor 2" map stop and the popup map stop; a user marker
        // added later takes index 4.
        assertEquals(4, markers.getChildCount());
        MarkerAuto a = (MarkerAuto) markers.getChildAt(0);
        assertEquals("A", a.getText().toString());
        assertAt(a, 100, 80);
        MarkerImage b = (MarkerImage) markers.getChildAt(1);
        assertAt(b, 300, 220);
        float scale = tiles.getScale();
        // Width is 48 times the current scale, truncated: a scale of 0.5 would give 24.
        assertEquals((int) (48 * scale), b.getLayoutParams().width); // image_size_auto: the vignette follows the scale
        assertEquals("Floor 2", ((TextView) markers.getChildAt(2)).getText().toString());

        // a GPS fix half way from A to B puts the user half way on the picture, with its accuracy halo
        location(48.86037115, 2.33736515, 12f);
        // At 1 px per metre and north up, the fix halfway between A (100, 80) and B (300, 220)
        // lands at (200, 150).
        MarkerUserPosition user = (MarkerUserPosition) markers.getChildAt(4);
        assertAt(user, 200, 150);
        // A Canvas without a bitmap only records draw calls in its shadow; the halo radius is the
        // 12 m accuracy times the scale.
        Canvas halo = new Canvas();
        user.draw(halo);
        assertEquals(12 * scale, shadowOf(halo).getDrawnCircle(0).radius, 0.5f);

        // debug mode: the GPS trigger radii of stop A (20 m and 40 m) around its marker
        menu.getOrpheoActionBar().DEBUG_MODE = true;
        Canvas canvas = new Canvas();
        a.draw(canvas);
        // Two circles in order, inner then outer, each in metres times the scale since a metre is
        // a pixel.
        assertEquals(2, shadowOf(canvas).getCirclePaintHistoryCount());
        assertEquals(20 * scale, shadowOf(canvas).getDrawnCircle(0).radius, 0.5f);
        assertEquals(40 * scale, shadowOf(canvas).getDrawnCircle(1).radius, 0.5f);

        // a tap opens the marker's stop; back on the menu, A and B are drawn as visited
        a.performClick();
        // assertStarted pops this intent, so the next check reads B's.
        assertStarted(StopHTMLActivity.class, "m-stop-a");
        b.performClick();
        assertStarted(StopHTMLActivity.class, "m-stop-b");
        // Pausing and resuming the menu stands for the visitor's return from the stop screens
        // before the visited styling is checked.
        sample.menu.pause().resume();
        // The text marker A swaps to the grey rectangle, while the image marker B keeps its
        // picture under a multiply filter of the visited colour.
        assertEquals(R.drawable.map_rect_poi_grey, shadowOf(a.getBackground()).getCreatedFromResId());
        int visited = app.getResources().getColor(R.color.map_poi_already_visited_bg);
        assertEquals(new PorterDuffColorFilter(visited, PorterDuff.Mode.MULTIPLY), b.getBackground().getColorFilter());

        // the Poi MAP stop: floor 2 in a popup, closed by back
        markers.getChildAt(3).performClick();
        // Lets the fragment transaction that adds the popup run.
        idle(100);
        StopMapFragment popup = (StopMapFragment) menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0");
        assertEquals("Detail", menu.getOrpheoActionBar().getTitleTextView().getText().toString());
        assertEquals("C", ((TextView) tileView(popup).getMarkerLayout().getChildAt(0)).getText().toString());
        // Back in the action bar removes the popup, which the null lookup below confirms.
        menu.getOrpheoActionBar().getBackImageView().performClick();
        idle(100);
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0"));

        // the Map stop: floor 2 in the map tab
        markers.getChildAt(2).performClick();
        idle(100);
        // The same fragment reloads floor 2 in place, so the layout is looked up again; it holds
        // only C.
        MarkerLayout floor2 = tileView(map).getMarkerLayout();
        assertEquals(1, floor2.getChildCount());
        assertEquals("C", ((TextView) floor2.getChildAt(0)).getText().toString());
        // Floor 2 replaces floor 1 inside page 0; the pager does not move.
        assertEquals(0, pager().getCurrentItem());
        location(48.861, 2.336, 5f); // floor 2 has no GPS reference points: no user position
        // Still one child: no user marker was added for the fix.
        assertEquals(1, floor2.getChildCount());
    }

    @Test
    public void geoJsonDrawsEveryLineAndPolygonGeometryAndNothingFromBrokenText() throws Exception {
        // A one-element array lets the lambda store the map, since a lambda can only capture
        // effectively final locals.
        final MapboxMap[] ready = new MapboxMap[1];
        new MapView(RuntimeEnvironment.getApplication()).getMapAsync(m -> ready[0] = m);
        // await polls until the supplier returns non-null.
        MapboxMap map = await(() -> ready[0]);
        String geometries = "{'type':'GeometryCollection','geometries':["
                + "{'type':'MultiLineString','coordinates':[[[1,10],[2,20]],[[3,30],[4,40],[5,50]]]},"
                + "{'type':'MultiPolygon','coordinates':[[[[0,0],[1,0],[1,1],[0,0]]],[[[5,5],[6,5],[6,6],[5,5]]]]}]}";
        // The null geometry and the non-JSON text are drawn first; the counts below show they add
        // nothing.
        draw(map, "{'type':'Feature','geometry':null}");
        draw(map, "not json");
        draw(map, geometries.replace('\'', '"'));
        // GeoJSON positions are [longitude, latitude], so the third point [5,50] of the second
        // line reads as latitude 50, longitude 5.
        assertEquals(2, map.getPolylines().size());
        assertEquals(50, map.getPolylines().get(1).getPoints().get(2).getLatitude(), 0);
        assertEquals(5, map.getPolylines().get(1).getPoints().get(2).getLongitude(), 0);
        // One polygon per MultiPolygon member; each has only an outer ring, so there are no holes.
        assertEquals(2, map.getPolygons().size());
        assertEquals(0, map.getPolygons().get(1).getHoles().size());
    }

    private static void draw(MapboxMap map, String geojson) throws Exception {
        // A new task per call, since an AsyncTask can run only once.
        DrawGeoJsonTask task = new DrawGeoJsonTask(RuntimeEnvironment.getApplication(), map);
        task.execute(geojson);
        // await stops only on non-null, so an unfinished status maps to null.
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED ? true : null);
    }

    @Test
    public void mapboxTabDrawsStopsGeoJsonOfflineRegionAndUser() throws Exception {
        menu = sample.open(MAPS, MAPS_ID);
        StopMapBoxFragment box = (StopMapBoxFragment) page(1);
        final MapboxMap[] ready = new MapboxMap[1];
        ((MapView) box.getView().findViewById(R.id.stop_mapbox_mapview)).getMapAsync(m -> ready[0] = m);
        // The map is taken only once a polygon exists, so the GeoJSON has been drawn before the
        // checks.
        MapboxMap map = await(() -> ready[0] != null && !ready[0].getPolygons().isEmpty() ? ready[0] : null);
        assertEquals("mapbox://styles/sample-museum/sample-outdoor-style", map.getStyleUrl());
        assertTrue(map.isMyLocationEnabled());

        // one marker per stop with coordinates ("Floor 2" has none)
        List<com.mapbox.mapboxsdk.annotations.Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        assertEquals("m-stop-a", markers.get(0).getTitle());
        assertEquals(48.861, markers.get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(2.3387303, markers.get(1).getPosition().getLongitude(), 1e-9);
        // Idling lets the camera move settle; its target is the latitude the image map test uses
        // halfway between A and B.
        idle(400);
        assertEquals(48.86037115, map.getCameraPosition().target.getLatitude(), 1e-7);

        // the GeoJSON: its path as a line, its building with the courtyard as a hole, its point left out
        assertEquals(1, map.getPolylines().size());
        Polyline path = map.getPolylines().get(0);
        assertEquals(3, path.getPoints().size());
        assertEquals(48.8604, path.getPoints().get(1).getLatitude(), 1e-9);
        assertEquals(1, map.getPolygons().size());
        Polygon building = map.getPolygons().get(0);
        // Five points for the closed outer ring, with the courtyard kept apart as its one hole.
        assertEquals(5, building.getPoints().size());
        assertEquals(1, building.getHoles().size());
        assertEquals(app.getResources().getColor(R.color.map_poi_bg), building.getStrokeColor());

        // the offline region of the markers' bounds, its progress, then done
        List<OfflineRegion> regions = OfflineManager.getInstance(menu).getOfflineRegions();
        // The newest region is taken as the one this opening created.
        OfflineRegion region = regions.get(regions.size() - 1);
        OfflineTilePyramidRegionDefinition definition = (OfflineTilePyramidRegionDefinition) region.getDefinition();
        assertEquals(map.getStyleUrl(), definition.getStyleURL());
        // North is A's latitude 48.861; west is 2.336.
        assertEquals(48.861, definition.getBounds().getLatNorth(), 1e-9);
        assertEquals(2.336, definition.getBounds().getLonWest(), 1e-9);
        assertEquals("{\"OFFLINE_JSON_FIELD_REGION_NAME\":\"Outdoor\"}", new String(region.getMetadata()));
        TextView progress = box.getView().findViewById(R.id.stop_mapbox_offline_saving_progress);
        assertEquals(View.GONE, progress.getVisibility()); // this stand-in has nothing to fetch: done at once
        // 50 of 200 resources, active: 50 / 200 gives the 25% shown.
        region.reportStatus(new OfflineRegionStatus(OfflineRegion.STATE_ACTIVE, 50, 200, true));
        idle(10);
        assertEquals("Save map offline : 25%", progress.getText().toString());

        // a tap on B's marker opens stop B, whose marker then takes the played icon
        Icon unplayed = markers.get(1).getIcon();
        assertTrue(map.performMarkerClick(markers.get(1)));
        assertStarted(StopHTMLActivity.class, "m-stop-b");
        sample.menu.pause().resume();
        // assertNotSame compares references, so any new icon object passes.
        assertNotSame(unplayed, markers.get(1).getIcon());
        assertNotNull(markers.get(1).getIcon());
    }

    @Test
    public void mapboxTabWithOneLocatedStopShowsItAndLeavesTheMarkerShapeItsColour() throws Exception {
        // Downloads without opening, so the tour can be edited before the menu builds its pages.
        sample.download(MAPS, MAPS_ID);
        TourMLManager.getInstance().getStopById(sample.tour, "m-mapbox").getAssetRefList().remove(1); // B: only A is located
        menu = sample.openMenu();
        final MapboxMap[] ready = new MapboxMap[1];
        ((MapView) page(1).getView().findViewById(R.id.stop_mapbox_mapview)).getMapAsync(m -> ready[0] = m);
        MapboxMap map = await(() -> ready[0]);
        idle(400);
        assertEquals(1, map.getMarkers().size());
        // the next opening draws its default markers with the shape's own colour, not the played grey
        GradientDrawable next = (GradientDrawable) menu.getResources().getDrawable(R.drawable.mapbox_marker);
        assertEquals(app.getResources().getColor(R.color.map_poi_bg), next.getColor().getDefaultColor());
    }

    @Test
    public void imageMarkersOfADrawableOrResourceFollowTheScale() {
        MarkerImage[] markers = {new MarkerImage(app, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888)), true, 1),
                new MarkerImage(app, R.drawable.mapbox_marker, true, 1)};
        for (MarkerImage marker : markers) {
            // Each marker gets a parent so it has layout params for updateSize to set.
            new FrameLayout(app).addView(marker);
            // Half scale: the 48 by 32 bitmap becomes 24 by 16, and the resource marker's 12 is
            // half its height at the test density.
            marker.updateSize(0.5f);
        }
        assertEquals(24, markers[0].getLayoutParams().width);
        assertEquals(16, markers[0].getLayoutParams().height);
        assertEquals(12, markers[1].getLayoutParams().height);
    }

    /**
     * Sends one GPS fix through the shadow LocationManager, then idles 100 ms so listeners on the
     * main looper run.
     */
    private void location(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle(100);
    }

    private void assertStarted(Class<?> screen, String stopId) {
        // Pops the oldest unread started intent; with none, the next line fails on null.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(stopId, started.getStringExtra("stop"));
    }

    private static void assertAt(View marker, double x, double y) {
        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) marker.getLayoutParams();
        // Half a pixel of tolerance covers rounding of the placed coordinates.
        assertEquals(x, params.x, 0.5);
        assertEquals(y, params.y, 0.5);
    }

    private ViewPager pager() {
        return (ViewPager) menu.findViewById(R.id.menu_viewpager);
    }

    private Fragment page(int index) {
        return ((MenuPagerAdapter) pager().getAdapter()).getItem(index);
    }

    private static TileView tileView(Fragment fragment) {
        // The TileView is taken as the first child of the fragment's stop_map_layout.
        return (TileView) ((ViewGroup) fragment.getView().findViewById(R.id.stop_map_layout)).getChildAt(0);
    }
}

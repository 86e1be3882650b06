/*
 * Turns a GeoJSON string into Mapbox polylines and polygons in two phases. doInBackground walks
 * the JSON recursively and only fills the two option lists, then onPostExecute, on the UI thread,
 * adds them all to the map. The colour is fixed in the constructor, so every shape of one task
 * shares it.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.os.AsyncTask;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a stop's GeoJSON (a FeatureCollection, a Feature, a GeometryCollection or a bare
 * geometry) in the background, then draws its LineString and MultiLineString as polylines and its
 * Polygon and MultiPolygon as polygons (with their holes) on the map. Points are left to the stop
 * markers. The colour is the theme's marker colour, else map_poi_bg; polygons are filled with it at
 * 30% opacity.
 */
public class DrawGeoJsonTask extends AsyncTask<String, Void, Void> {

    private static final float LINE_WIDTH = 3f;

    private MapboxMap mapboxMap;
    private int color;
    /**
     * Filled off the UI thread and read only in onPostExecute, after doInBackground has finished.
     */
    private List<PolylineOptions> polylines = new ArrayList<>();
    private List<PolygonOptions> polygons = new ArrayList<>();

    public DrawGeoJsonTask(Context context, MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // The theme property, when set, takes precedence over the resource colour.
        Integer themeColor = ThemeManager.getInstance().getProperty("theme_map_marker_bg_color");
        color = themeColor != null ? themeColor : context.getResources().getColor(R.color.map_poi_bg);
    }

    @Override
    protected Void doInBackground(String... geojson) {
        try {
            // Only the first string passed to execute is read. On a JSON error, the shapes
            // collected before it are still drawn, because the lists are filled during the walk.
            readGeoJson(new JSONObject(geojson[0]));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        for (PolylineOptions polyline : polylines) {
            mapboxMap.addPolyline(polyline);
        }
        for (PolygonOptions polygon : polygons) {
            mapboxMap.addPolygon(polygon);
        }
    }

    private void readGeoJson(JSONObject json) throws JSONException {
        // optString gives an empty string when type is missing, so such objects, like Point and
        // MultiPoint, match no branch and draw nothing.
        String type = json.optString("type");

        if (type.equals("FeatureCollection")) {
            JSONArray features = json.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                readGeoJson(features.getJSONObject(i));
            }
        } else if (type.equals("Feature")) {
            // A Feature whose geometry is null draws nothing.
            if (!json.isNull("geometry")) {
                readGeoJson(json.getJSONObject("geometry"));
            }
        } else if (type.equals("GeometryCollection")) {
            JSONArray geometries = json.getJSONArray("geometries");
            for (int i = 0; i < geometries.length(); i++) {
                readGeoJson(geometries.getJSONObject(i));
            }
        } else if (type.equals("LineString")) {
            addLine(json.getJSONArray("coordinates"));
        } else if (type.equals("MultiLineString")) {
            JSONArray lines = json.getJSONArray("coordinates");
            for (int i = 0; i < lines.length(); i++) {
                addLine(lines.getJSONArray(i));
            }
        } else if (type.equals("Polygon")) {
            addPolygon(json.getJSONArray("coordinates"));
        } else if (type.equals("MultiPolygon")) {
            JSONArray polygonList = json.getJSONArray("coordinates");
            for (int i = 0; i < polygonList.length(); i++) {
                addPolygon(polygonList.getJSONArray(i));
            }
        }
    }

    private void addLine(JSONArray positions) throws JSONException {
        polylines.add(new PolylineOptions().addAll(toLatLngs(positions)).color(color).width(LINE_WIDTH));
    }

    /**
     * The first ring is the outline, the next ones are holes.
     */
    private void addPolygon(JSONArray rings) throws JSONException {
        // A polygon with no rings is skipped.
        if (rings.length() == 0) {
            return;
        }
        // alterAlpha with 0.3 gives the translucent fill, while the stroke keeps the full colour.
        PolygonOptions polygon = new PolygonOptions().addAll(toLatLngs(rings.getJSONArray(0))).fillColor(Color.alterAlpha(color, 0.3f)).strokeColor(color);
        for (int i = 1; i < rings.length(); i++) {
            polygon.addHole(toLatLngs(rings.getJSONArray(i)));
        }
        polygons.add(polygon);
    }

    /**
     * GeoJSON positions are [longitude, latitude(, altitude)].
     */
    private List<LatLng> toLatLngs(JSONArray positions) throws JSONException {
        List<LatLng> latLngs = new ArrayList<>();
        for (int i = 0; i < positions.length(); i++) {
            JSONArray position = positions.getJSONArray(i);
            // LatLng takes latitude first, so the pair is swapped: [2.35, 48.85] becomes latitude
            // 48.85, longitude 2.35. Any altitude is ignored.
            latLngs.add(new LatLng(position.getDouble(1), position.getDouble(0)));
        }
        return latLngs;
    }
}

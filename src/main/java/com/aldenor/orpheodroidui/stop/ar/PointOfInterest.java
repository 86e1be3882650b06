/*
 * Augmented-reality marker. It holds a named geographic point, its earth-centred coordinates
 * computed once in the constructor, its distance from the user, and a TextView label showing the
 * name and altitude. Callers set the distance from the user's location, sort points by it through
 * compareTo, and place labels on screen with setCoordinates, which moves and rotates the label.
 * The Drawable methods paint nothing on the canvas.
 */
package com.aldenor.orpheodroidui.stop.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;

@SuppressLint("NewApi")
public class PointOfInterest extends Drawable implements Comparable<PointOfInterest> {

	private Paint mPaint;
	public Location location;
	public double distance;
	/**
	 * WGS84 semi-major axis in metres and first eccentricity, used to convert latitude, longitude
	 * and altitude to earth-centred coordinates.
	 */
	private static final double WGS84_A = 6378137.0; 
	private static final double WGS84_E = 8.1819190842622e-2;
	public String nom;
	public Color borderColor;
	public int backgroundColor;
	private float [] ecefCoordinates;
	public int tag;
	public String details;
	public int zPosition;
	public Boolean visible;
	public float x;
	public float y;
	public float xOffset;
	public boolean isOverlapped;
	public PointOfInterest overlappedPoi;
	TextView text;
	LinearLayout label;
	private double orientation;
	private Typeface font;
	private final String TAG          = "PointOfInterest";
	private final int INFOS_WIDTH = 30;
	
	//------------------- Constructeur -----------------------
	public PointOfInterest(String nam, double lat, double lon, double alt, Activity c)
	{
		nom = nam;
		location = new Location(nam);
		location.setAltitude(alt);
		location.setLatitude(lat);
		location.setLongitude(lon);
		ecefCoordinates = new float[3];
		// Replaces the array allocated just above with the one ecefCoordinates returns.
		ecefCoordinates = ecefCoordinates(lat, lon, alt);
		distance = 0;
		visible = false;
		x = 0;
		y = 0;
		xOffset = 0;
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		backgroundColor = 0xffff0000;
		mPaint.setColor(backgroundColor);
		
		text = new TextView(c);
		// A point named Summit at altitude 1200 shows "Summit" above "1200.0 m", because
		// Double.toString keeps a decimal place.
		text.setText(nam+"\n"+Double.toString(location.getAltitude())+ " m");
		
		text.setBackgroundResource(R.drawable.ar_label_shape);
		
		font = Typeface.createFromAsset(c.getAssets(),"fonts/DroidSans.ttf");
		text.setTypeface(font);
		
		text.setTextSize(20);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		
		label = new LinearLayout(c);
		label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		label.addView(text);
	}
	
	public double getWidth()
	{
		return label.getWidth();
	}
	
	public double getHeight()
	{
		return label.getHeight();
	}
	
	public void setBackgroundColor(int c)
	{
		this.backgroundColor = c;
		mPaint.setColor(backgroundColor);
		
		text.setBackgroundColor(c);
	}
	
	@Override
	public void draw(Canvas c) {
		
		// Centres the label on (x, y) using the text view's measured size; the canvas argument is
		// not drawn on.
		label.layout( (int) x-text.getWidth()/2, (int) y-text.getHeight()/2, (int) x+text.getWidth()/2, (int) y+text.getHeight()/2);
		
	}
	
	public void setCoordinates(float _x, float _y, double _orientation)
	{	
		x = _x;
		y = _y;
		
		// setRotation, setX and setY need API 11, so older devices only store the values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			label.setRotation((float)_orientation);
			label.setX(x-text.getWidth()/2);
			label.setY(y-text.getHeight()/2);
		}
		
		orientation = _orientation;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public float[] getEcefCordinates() {
		return ecefCoordinates;
	}
	
	public void setDetail(String str)
	{
		this.details = str;
		
	}
	
	public String getDetails()
	{
		return details;
	}
	
	public void setDistance(Location userLocation)
	{
		// Straight-line distance in metres, from Location.distanceTo.
		distance = userLocation.distanceTo(location);
	}
	
	/**
	 * Geodetic-to-ECEF conversion where N is the prime vertical radius of curvature at the given
	 * latitude. At latitude 0, longitude 0, altitude 0, N equals WGS84_A and the result is about
	 * (6378137, 0, 0). The sines and cosines are rounded to float before use.
	 */
	public float[] ecefCoordinates(double lat, double lon, double alt)
	{
		double clat = (float)Math.cos(Math.toRadians(lat));
		double slat = (float)Math.sin(Math.toRadians(lat));
		double clon = (float)Math.cos(Math.toRadians(lon));
		double slon = (float)Math.sin(Math.toRadians(lon));
		float N = (float) (WGS84_A / Math.sqrt(1.0 - WGS84_E * WGS84_E * slat * slat));
		float[] XYZ = {(float)((N + alt) * clat * clon), (float)((N + alt) * clat * slon), (float)((N * (1.0 - WGS84_E * WGS84_E) + alt) * slat)};
		
		return XYZ;
	}
		
	@Override
	public int compareTo(PointOfInterest another) {
		// Orders by ascending distance; equal distances give 0, and so does a comparison involving
		// NaN, since both tests are false.
		int value=0;
		if (this.distance > another.distance) {
			value = 1;
		} else if (this.distance < another.distance) {
			value = -1;
		}
		
		return value;
	}
	
	public void setVisibility(Boolean visible)
	{
		// The argument is unboxed, so null throws; the public visible field is not changed here.
		if (visible) {
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.INVISIBLE);
		}
	}
	
	public int getDipsFromPixels(Canvas c, int pixel)
	{
		// Get the canvas density (dpi): a dip is density / 160 pixels, and a canvas without density draws 1:1
	    final float scale = c.getDensity() == Bitmap.DENSITY_NONE ? 1 : c.getDensity() / (float) DisplayMetrics.DENSITY_DEFAULT;
	    // At 320 dpi the scale is 2, so 101 pixels become (int)(50.5 + 0.5) = 51 dips.
	    return (int) (pixel / scale + 0.5f);
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int arg0) {
		
	}

	@Override
	public void setColorFilter(ColorFilter arg0) {
		
	}
}

// Stand-in for TileView 2.x (com.qozix:tileview), which no registry serves: only the members this project calls. Plain: it holds the base size, the scale and the views it is given; views added with addView (the map picture) are laid over the base size times the scale, markers at their pixel position times the scale. No tiles, no pan or pinch gestures.
package com.qozix.tileview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.markers.MarkerLayout;

public class TileView extends ViewGroup {

    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private MarkerLayout markerLayout;

    public TileView(Context context) {
        super(context);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
    }

    /**
     * Size of the map at scale 1, in pixels.
     */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        float previous = this.scale;
        this.scale = scale;
        markerLayout.setScale(scale);
        requestLayout();
        if (previous != scale) {
            onScaleChanged(scale, previous);
        }
    }

    /**
     * Called after each scale change; subclasses override it and call super.
     */
    public void onScaleChanged(float scale, float previous) {
    }

    /**
     * Adds a marker at pixel (x, y) of the map at scale 1. The anchors are fractions of the
     * marker's size added to its position: -0.5f, -1f puts the bottom centre on the point.
     */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public void moveMarker(View view, double x, double y) {
        markerLayout.moveMarker(view, x, y);
    }

    public void removeMarker(View view) {
        markerLayout.removeMarker(view);
    }

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int scaledWidth = (int) (baseWidth * scale);
        int scaledHeight = (int) (baseHeight * scale);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(scaledWidth, widthMeasureSpec), resolveSize(scaledHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }
}

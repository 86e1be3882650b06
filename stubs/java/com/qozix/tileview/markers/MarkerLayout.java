// Stand-in for TileView 2.x (com.qozix:tileview), which no registry serves: only the members this project calls. Plain: the marker views it is given, each laid at its pixel position times the scale, shifted by its anchors.
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    private float scale = 1f;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    public float getScale() {
        return scale;
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        LayoutParams params = viewParams != null ? generateLayoutParams(viewParams) : generateDefaultLayoutParams();
        params.x = x;
        params.y = y;
        params.anchorX = anchorX != null ? anchorX : -0.5f;
        params.anchorY = anchorY != null ? anchorY : -1f;
        addView(view, params);
        return view;
    }

    public void moveMarker(View view, double x, double y) {
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.x = x;
        params.y = y;
        requestLayout();
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int left = (int) (params.x * scale + params.anchorX * width);
            int top = (int) (params.y * scale + params.anchorY * height);
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        public double x;
        public double y;
        public float anchorX;
        public float anchorY;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}

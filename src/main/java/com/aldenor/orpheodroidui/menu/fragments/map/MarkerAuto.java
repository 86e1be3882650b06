/*
 * Text marker that shows a title on a themed rounded background. Its size comes from the screen
 * density, and its height stays fixed whatever the map zoom.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.ViewGroup;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidui.R;
import com.qozix.tileview.markers.MarkerLayout;

public class MarkerAuto extends Marker {

    int width;
    int height;

    public MarkerAuto(Context context, String title, double ratioMapPixelMeter) {
        super(context, ratioMapPixelMeter);
        // No transformation, no ellipsis and wrapping allowed, so the whole title shows as given.
        setTransformationMethod(null);
        setTextColor(Color.WHITE);
        setPadding(20,0,20,0);
        setEllipsize(null);
        setHorizontallyScrolling(false);
        setGravity(Gravity.CENTER);

        int density = getResources().getDisplayMetrics().densityDpi;

        // The minimum size is a fifth of densityDpi in pixels, e.g. 480 dpi gives 96 × 96; integer
        // division drops any remainder.
        width = density /5;
        height = density /5;
        setMinHeight(height);
        setMinWidth(width);
        setBackgroundResource(R.drawable.map_rect_poi_selector);

        setText(title);

        StateListDrawable drawable = (StateListDrawable) getBackground();
        // Assumes the selector's current state is a GradientDrawable; only that state's shape
        // takes the theme colour, and the resource's own colour stays when the theme property is
        // absent.
        GradientDrawable bgShape = (GradientDrawable)drawable.getCurrent();

        if (ThemeManager.getInstance().getProperty("theme_map_marker_bg_color") != null)
            bgShape.setColor(ThemeManager.getInstance().getProperty("theme_map_marker_bg_color"));



    }

    /**
     * Swaps the whole selector for the grey resource, so the themed colour is gone after this
     * call.
     */
    public void setBackgroundSelected() {
        setBackgroundResource(R.drawable.map_rect_poi_grey);
    }

    @Override
    protected void updateSize(float scale) {
        super.updateSize(scale);

        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) getLayoutParams();
        // Params are absent before the marker joins a MarkerLayout; the height stays fixed and
        // does not follow scale.
        if (params != null) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = height;
            setLayoutParams(params);
        }
    }


}

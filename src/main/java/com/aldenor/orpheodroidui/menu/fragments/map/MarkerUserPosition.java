/*
 * Marker for the user's location: a fixed-size dot in the given colour. Around it is an optional
 * translucent halo whose radius is the reported accuracy converted from metres to pixels at the
 * current zoom.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;

import com.aldenor.orpheodroidutils.Color;
import com.qozix.tileview.markers.MarkerLayout;

public class MarkerUserPosition extends Marker{

    private final int WIDTH_USER_CIRCLE = 20;
    private double accuracy =0.0;
    private int color;

    public MarkerUserPosition(Context context, int color, double ratioMapPixelMeter) {
        super(context, ratioMapPixelMeter);
        this.color = color;

    }

    @Override
    protected void updateSize(float scale) {
        super.updateSize(scale);

        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) getLayoutParams();
        if (params != null) {
            // Fills its parent instead of wrapping its content; params are absent until the marker
            // joins a MarkerLayout.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void draw (Canvas canvas){
        super.draw(canvas);

        // Moves the origin to the view centre so both circles are drawn around it.
        canvas.translate(getWidth() / 2.0F, getHeight() / 2.0F);

        // Zero accuracy (the default) or a negative value draws no halo.
        if (accuracy > 0.0){

            // E.g. 15 m × 2 px/m × scale 0.5 gives a 15 px halo.
            double radius = accuracy * ratioMapPixelMeter * scale;

            Paint paintAccuracy = new Paint();
            paintAccuracy.setStyle(Paint.Style.FILL);
            paintAccuracy.setAntiAlias(true);
            paintAccuracy.setColor(Color.alterAlpha(color,0.3f));

            canvas.drawCircle(0, 0, (float) radius, paintAccuracy);
        }


        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(color);

        // The dot radius is 20 px at any zoom, drawn over the halo.
        canvas.drawCircle(0, 0, WIDTH_USER_CIRCLE, paint);

    }
}

/*
 * Base TextView for map markers. It remembers the current map zoom scale and a pixels-per-metre
 * ratio so that subclasses can size content in metres. In debug mode it draws the GPS trigger
 * zones of its stop around itself before the normal view drawing.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.trigger.GPSTrigger;
import com.aldenor.orpheodroidutils.Color;

import java.util.List;

/**
 * The context passed in must be a MenuActivity, because draw casts it to reach the action bar and
 * the GPS triggers.
 */
public abstract class Marker extends TextView {
    GPSPosition positionGPS;
    XYPosition positionAbsolute;
    Tour tour;
    Stop stop;
    String title;
    protected float scale;

    /**
     * Map pixels per metre at scale 1; multiplied by scale, it turns metre distances into
     * on-screen pixels.
     */
    protected double ratioMapPixelMeter;


    public Marker(Context context, double ratioMapPixelMeter) {
        super(context);
        this.context = context;
        this.ratioMapPixelMeter = ratioMapPixelMeter;
    }

    /**
     * Only records the scale; subclasses override this to resize and call through first, so draw
     * uses the new value.
     */
    protected void updateSize(float scale) {
        this.scale = scale;
    }

    private Context context;

    public void draw (Canvas canvas){


        if (((MenuActivity)context).getOrpheoActionBar().DEBUG_MODE){
            Rect newRect = new Rect();
            canvas.getClipBounds(newRect);
            // The negative inset grows the clip by 100000 px on each side, and REPLACE drops the
            // parent's clip, so trigger circles wider than the marker are not cut off.
            newRect.inset(-100000, -100000);
            canvas.clipRect(newRect, Region.Op.REPLACE);

            List<GPSTrigger> gpsTrigger = ((MenuActivity)context).getGPSTriggers();
            if (gpsTrigger != null ){
                for (GPSTrigger trigger:gpsTrigger){
                    if  (trigger !=null && trigger.stop !=null && stop != null && stop.getId() != null && trigger.stop.getId().equals(stop.getId())){

                        // Metres to pixels: e.g. 10 m × 2 px/m × scale 0.5 gives a 10 px radius.
                        double radiusInner = trigger.innerRadius * ratioMapPixelMeter * scale;
                        double radiusOuter = trigger.outerRadius * ratioMapPixelMeter * scale;
                        Paint paintInner = new Paint();
                        paintInner.setStyle(Paint.Style.FILL);
                        paintInner.setAntiAlias(true);
                        paintInner.setColor(Color.alterAlpha(0xff000000,0.3f));


                        Paint paintOuter = new Paint();
                        paintOuter.setStyle(Paint.Style.FILL);
                        paintOuter.setAntiAlias(true);
                        paintOuter.setColor(Color.alterAlpha(0xff000000,0.3f));


                        // Both circles share one translucent colour, so the overlapping inner area
                        // shows darker.
                        canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, (float) radiusInner, paintInner);
                        canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, (float) radiusOuter, paintOuter);



                    }
                }
            }

        }
        // Drawn last so the marker's own background and text sit above the debug circles.
        super.draw(canvas);
    }
}

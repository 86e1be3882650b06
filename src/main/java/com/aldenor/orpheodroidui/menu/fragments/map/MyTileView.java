/*
 * TileView that passes each zoom scale change to one optional listener after the base class
 * handles it.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;

import com.qozix.tileview.TileView;

public class MyTileView extends TileView {
    private ScaleChangedListener listner =null;

    public MyTileView(Context context) {
        super(context);
        // Lets children such as markers draw outside their own bounds.
        setClipChildren(false);
    }

    @Override
    public void onScaleChanged(float scale, float previous) {
        super.onScaleChanged(scale, previous);
        if (listner!=null)listner.onScaleChanged(scale,previous);
    }

    /**
     * Replaces any previous listener; passing null stops the forwarding.
     */
    public void registerForScaleChanged(ScaleChangedListener listner){
        this.listner = listner;
    }

    public interface ScaleChangedListener {
        void onScaleChanged(float scale, float previous);
    }
}

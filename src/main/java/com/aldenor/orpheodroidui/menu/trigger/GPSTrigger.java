/*
 * Adds a position and two radii, inner 50 and outer 80 by default, to the base trigger data.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidui.menu.fragments.map.GPSPosition;

public class GPSTrigger extends Trigger {

    public GPSPosition position;
    public double      innerRadius = 50;
    public double      outerRadius = 80;

}

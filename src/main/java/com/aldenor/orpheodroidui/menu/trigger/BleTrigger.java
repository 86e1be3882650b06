/*
 * Adds to Trigger a device address, entry and exit signal-strength values and counts, and two
 * counters that start at zero.
 */
package com.aldenor.orpheodroidui.menu.trigger;

public class BleTrigger extends Trigger {

    public String    macAddress;
    public int       rssiIn;
    public int       rssiOut;
    public int       rssiOutCount;
    public int       rssiInCount;

    public int rssiInCountStack = 0;
    public int rssiOutCountStack = 0;

}

/*
 * Adds a timecode, a timestamp and a zone id, zero or null until set.
 */
package com.aldenor.orpheodroidui.menu.trigger;

public class InfraredTrigger extends Trigger {

    public int    timecode    = 0;
    public long   timestamp   = 0;
    public String zoneId       = null;

}

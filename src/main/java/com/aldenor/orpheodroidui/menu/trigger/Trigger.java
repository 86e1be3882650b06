/*
 * Base trigger data: the linked stop, a keycode of -1 until set, and a triggered flag.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import com.aldenor.orpheodroidmodel.tourml.Stop;

public class Trigger {

    public Stop stop;
    public int keycode = -1;
    public boolean isAlreadyTriggered = false;

}

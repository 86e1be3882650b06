package com.aldenor.orpheodroidui.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * Device administrator of the kiosk ("neo") build: BootActivity asks for it and gives its component
 * to the DevicePolicyManager (lock task packages), the hidden exit removes it.
 */
public class DeviceAdmin extends DeviceAdminReceiver {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }
}

/*
 * Checks what a kiosk build does to the device at process start, in BootActivity, and in the boot
 * and power broadcast receivers. It contrasts this with the visitor build, which changes nothing.
 * Resource qualifiers choose the build: mcc999 gives the kiosk values and mcc999-mnc1 a variant
 * with another timeout. FreshProcessApplication clears the translation singleton before the app's
 * own start code runs. Robolectric shadows of the device policy, activity, app-ops and status bar
 * managers expose what the app set. Files created in the external files folder are deleted after
 * each test.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/**
 * Process start, boot screen, boot and power receivers on a kiosk ("neo") build, whose bools and pre-configured ids
 * come from src/test/res/values-mcc999 (qualifier mcc999); the visitor's build (no qualifier) leaves the device alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KioskTest.FreshProcessApplication.class)
public class KioskTest {

    /** A process start as on a device: the translation singleton left by an earlier test (with its resources) is dropped. */
    public static class FreshProcessApplication extends OrpheoApplication {
        @Override
        public void onCreate() {
            // Clearing before super.onCreate makes the app's start code build a fresh instance
            // with this test's resources instead of reusing an earlier one.
            ReflectionHelpers.setStaticField(TranslationManager.class, "instance", null);
            super.onCreate();
        }
    }

    /**
     * Used as the default in Settings.System.getInt. Reading it back shows the setting was never
     * written, since it is not a value the app writes.
     */
    private static final int NOT_WRITTEN = 12345;

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * The admin receiver that the app asks to activate and that the tests make device owner.
     */
    private final ComponentName admin = new ComponentName(app, DeviceAdmin.class);

    /** The external files folder outlives a test: the flag files and the kiosk's ids must not reach other tests. */
    @After
    public void removeKioskFiles() {
        // Kiosk builds write the preconfigured ids into database/ at process start, and tests
        // create the remove_* flags. Either left behind would change how the next test starts.
        for (String name : new String[]{"remove_admin", "remove_owner", "remove_kiosk", "database/application_id", "database/server_uri"}) {
            new File(app.getExternalFilesDir(null), name).delete();
        }
    }

    /** The shadow keeps a device owner but has no way to clear it. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowOwnerClearingDevicePolicyManager extends ShadowDevicePolicyManager {
        @Implementation
        protected void clearDeviceOwnerApp(String packageName) {
            // Setting the owner to null lets a clear request drop device-owner status, so the
            // effect of remove_owner can be observed.
            setDeviceOwner(null);
        }
    }

    private int statusBarFlags() {
        // The disable flags as recorded by the status bar shadow; 0 means nothing is disabled.
        return Shadow.<ShadowStatusBarManager>extract(app.getSystemService("statusbar")).getDisableFlags();
    }

    /** The process start of a kiosk build. */
    @Test
    @Config(qualifiers = "mcc999")
    public void kioskProcessStartSetsTheDevice() {
        // The kiosk start disables a set of status bar features, and the whole mask is compared
        // exactly.
        assertEquals(0x01E10000, statusBarFlags());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Audio is put in call mode with the speakerphone on.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // A screen-off timeout of 600000 ms, which is ten minutes, taken from the build's listed
        // values.
        assertEquals(600000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, NOT_WRITTEN));
        DataFilesPersistence persistence = new DataFilesPersistence(app);
        // The preconfigured application id and server URI are stored at process start, so a kiosk
        // needs no QR activation.
        assertEquals(Samples.APPLICATION_ID, persistence.getApplicationId());
        assertEquals("http://127.0.0.1:8080/", persistence.getServerURI());
    }

    /** A timeout that is not one of the listed values is not written. */
    @Test
    @Config(qualifiers = "mcc999-mnc1")
    public void unlistedScreenTimeoutIsNotWritten() {
        // mcc999-mnc1 supplies a timeout outside the accepted list, so the setting keeps the
        // default that is read back.
        assertEquals(NOT_WRITTEN, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, NOT_WRITTEN));
    }

    /** Process start, boot screen and receivers on the visitor's build: no device setting, no admin, no start from the receivers. */
    @Test
    public void visitorBuildLeavesTheDeviceAlone() throws Exception {
        // The visitor build hides no status bar feature and leaves audio in normal mode.
        assertEquals(0, statusBarFlags());
        assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getMode());
        assertEquals(NOT_WRITTEN, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, NOT_WRITTEN));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Whatever the boot screen starts, it is not a device admin request. next may also be
        // null.
        assertNotEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, next == null ? null : next.getAction());
        // Brightness stays unwritten even though WRITE_SETTINGS is granted.
        assertEquals(NOT_WRITTEN, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, NOT_WRITTEN));
        boot.onWindowFocusChanged(false);
        // Losing focus sends no close-system-dialogs broadcast on this build.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // One second of looper time is longer than the delayed restart that the kiosk schedules
        // after power is connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Device admin asked for through DeviceAdmin; once given on a device-owner device, the kiosk locks. */
    @Test
    @Config(qualifiers = "mcc999")
    public void bootGateGetsAdminAndLocksTheKiosk() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        // 80 * 255 / 100 is 204 in integer arithmetic, 80 percent of the 0–255 system brightness
        // range. The window is given the matching 0.8.
        assertEquals(80 * 255 / 100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, NOT_WRITTEN));
        assertEquals(0.8f, boot.getWindow().getAttributes().screenBrightness, 0.001f);

        // The device admin request is started for a result and names the DeviceAdmin component.
        ShadowActivity.IntentForResult request = shadowOf(boot).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Cleared so that the next started activity checked below is the one sent after the
        // result.
        shadowOf(app).clearNextStartedActivities();

        // The user accepts on a device provisioned with this app as device owner.
        shadowOf(dpm).setDeviceOwner(admin); // an active admin too
        // RESULT_OK with device owner already set makes the activity allow its own package for
        // lock task and enter locked mode. It then starts LoadingActivity.
        shadowOf(boot).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertArrayEquals(new String[]{app.getPackageName()}, dpm.getLockTaskPackages(admin));
        assertTrue(dpm.isDeviceOwnerApp(app.getPackageName()));
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The power-button dialog is closed as soon as it takes the focus.
        boot.onWindowFocusChanged(false);
        // The broadcast list holds only what was sent in this test, so its first entry is the
        // close-dialogs intent.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    /** On Android 6+: write-settings is asked for on the system's screen (no runtime permission); once given there, the brightness is set. */
    @Test
    @Config(qualifiers = "mcc999")
    public void brightnessOnceWriteSettingsIsGiven() {
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // MODE_ERRORED on the write-settings op makes the system report the permission as not
        // given, so brightness is left unwritten at start.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        assertEquals(NOT_WRITTEN, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, NOT_WRITTEN));
        // The admin request comes first and is consumed here to reach the settings request.
        shadowOf(boot).getNextStartedActivityForResult(); // the device admin request
        ShadowActivity.IntentForResult request = shadowOf(boot).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // The request opens this package's own page through a package: data URI.
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());

        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings screen returns RESULT_CANCELED here even though the op is now allowed.
        // Brightness still gets set, because the activity checks the op on return instead of
        // relying on the result code.
        shadowOf(boot).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(80 * 255 / 100, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, NOT_WRITTEN));
        assertEquals(0.8f, boot.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** Refusing device admin closes the boot screen and goes nowhere. */
    @Test
    @Config(qualifiers = "mcc999")
    public void refusingDeviceAdminFinishes() {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(boot).getNextStartedActivityForResult();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(boot).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED for the admin request finishes the boot screen.
        assertTrue(boot.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Each remove_* file switches its part off: remove_kiosk unlocks, remove_owner gives up device owner, remove_admin drops the admin. */
    @Test
    @Config(qualifiers = "mcc999", shadows = ShadowOwnerClearingDevicePolicyManager.class)
    public void removeFilesSwitchOffKioskOwnerAndAdmin() throws Exception {
        // Starts as device owner in locked mode, so the effect of each flag file can be seen.
        shadowOf(dpm).setDeviceOwner(admin); // an active admin too
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        // createNewFile must return true, meaning the file did not already exist; the @After
        // cleanup makes sure of that.
        assertTrue(new File(app.getExternalFilesDir(null), "remove_kiosk").createNewFile());
        Robolectric.buildActivity(BootActivity.class).setup();
        // remove_kiosk alone only leaves lock task mode. The owner stays, and loading still
        // starts.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertTrue(dpm.isDeviceOwnerApp(app.getPackageName()));
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // remove_kiosk is still present, so this boot sees two flags. The owner is cleared through
        // the shadow's clearDeviceOwnerApp while the admin stays active.
        assertTrue(new File(app.getExternalFilesDir(null), "remove_owner").createNewFile());
        Robolectric.buildActivity(BootActivity.class).setup();
        assertFalse(dpm.isDeviceOwnerApp(app.getPackageName()));
        assertTrue(dpm.isAdminActive(admin));
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With all three files present, the admin is removed as well, and the boot still continues
        // to loading.
        assertTrue(new File(app.getExternalFilesDir(null), "remove_admin").createNewFile());
        Robolectric.buildActivity(BootActivity.class).setup();
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The kiosk starts on boot; power plugged restarts the boot screen, unplugged is only recorded. */
    @Test
    @Config(qualifiers = "mcc999")
    public void kioskStartsOnBootAndRestartsOnPower() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle runs the receiver's work. FLAG_ACTIVITY_NEW_TASK is required when starting an
        // activity from a context that is not an activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, start.getFlags());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // isPluggedToPower is a field of the application, read here by reflection.
        assertFalse((Boolean) ReflectionHelpers.getField(app, "isPluggedToPower"));
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) ReflectionHelpers.getField(app, "isPluggedToPower"));
        // Nothing has started right after plugging in, because the restart is delayed.
        assertNull(shadowOf(app).getNextStartedActivity());
        // 333 ms of looper time releases the delayed restart. It clears the task and asks for the
        // lock screen through the LOCK_SCREEN extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(333));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(restart.getBooleanExtra("LOCK_SCREEN", false));
    }
}

package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.tours.ToursActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;

/**
 * The hidden admin entry of the action bar (seven taps, then the PIN dialogs), its home button and
 * last-modified date, in the tour menu of the sample's first tour (the keypad's exit code: MenuTest). Kiosk
 * behaviour uses the kiosk build of src/test/res/values-mcc999.
 */
@RunWith(RobolectricTestRunner.class)
public class OrpheoActionBarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final int sdk = Build.VERSION.SDK_INT;

    /** Thrown instead of ending the test JVM when the app calls System.exit. */
    private static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    /** Also removes the ids and application stored here: the external files folder outlives a test. */
    @After
    public void restore() {
        System.setSecurityManager(null);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        for (String name : new String[]{"application_id", "server_uri", "applications/" + Samples.APPLICATION_ID}) {
            new File(app.getExternalFilesDir(null), "database/" + name).delete();
        }
    }

    private static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
    }

    private MenuActivity menu() throws Exception {
        TourMLManager.getInstance().setCurrentTour(Samples.tour1());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    /** Clicks home, types the password in the dialog that opens and presses OK; returns the dialog. */
    private static AlertDialog typePassword(OrpheoActionBar bar, String password) {
        bar.clickHome();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Home opens the class named by intent_home_click and closes the menu; a long press shows the last-modified date. */
    @Test
    public void homeAndLastModified() throws Exception {
        DataFilesPersistence persistence = new DataFilesPersistence(app);
        persistence.saveApplicationID(Samples.APPLICATION_ID);
        persistence.saveApplication(Samples.application(), new PersistenceHandler());
        MenuActivity menu = menu();
        OrpheoActionBar bar = menu.getOrpheoActionBar();

        bar.mActionBarCustomView.performLongClick();
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse("2024-05-02T10:00:00.000").toLocaleString();
        assertEquals("Last modified : " + date, ShadowToast.getTextOfLatestToast());

        bar.getHomeImageView().performClick();
        assertTrue(menu.isFinishing());
        assertEquals(ToursActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** hideTitleBar hides the title, displayTitleBar shows it again. */
    @Test
    public void titleFollowsHideAndDisplay() throws Exception {
        OrpheoActionBar bar = menu().getOrpheoActionBar();
        bar.hideTitleBar();
        assertEquals(View.GONE, bar.getTitleTextView().getVisibility());
        bar.displayTitleBar();
        assertEquals(View.VISIBLE, bar.getTitleTextView().getVisibility());
    }

    /** Seven taps within two seconds on a device-owner kiosk turn home into the PIN entry; 3838 leaves lock task mode. */
    @Test
    @Config(qualifiers = "mcc999")
    public void hiddenAdminEntryDisablesThePin() throws Exception {
        ComponentName admin = new ComponentName(app, DeviceAdmin.class);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setDeviceOwner(admin);
        MenuActivity menu = menu();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        menu.startLockTask();
        OrpheoActionBar bar = menu.getOrpheoActionBar();

        // Six taps, then the count is reset after two seconds: one more tap is not the seventh.
        tap(bar.mActionBarCustomView, 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(bar.mActionBarCustomView, 1);
        assertFalse(bar.DEBUG_MODE);

        tap(bar.mActionBarCustomView, 6);
        assertTrue(bar.DEBUG_MODE);
        assertEquals(View.VISIBLE, bar.getHomeImageView().getVisibility());
        assertEquals(R.drawable.disable_pin, shadowOf(bar.getHomeImageView().getDrawable()).getCreatedFromResId());

        AlertDialog dialog = typePassword(bar, "1234");
        assertEquals("Disable Pin Password", shadowOf(dialog).getTitle().toString());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());

        typePassword(bar, "3838");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertFalse(menu.isFinishing());
    }

    /** On a kiosk device older than API 18, the seven taps turn home into the exit: 3838 re-enables the status bar and ends the app. */
    @Test
    @Config(qualifiers = "mcc999")
    public void exitPasswordEndsTheKiosk() throws Exception {
        MenuActivity menu = menu();
        OrpheoActionBar bar = menu.getOrpheoActionBar();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        tap(bar.mActionBarCustomView, 7);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        assertEquals(R.drawable.popup_close, shadowOf(bar.getHomeImageView().getDrawable()).getCreatedFromResId());

        AlertDialog dialog = typePassword(bar, "0000");
        assertEquals("Exit Password", shadowOf(dialog).getTitle().toString());
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        trapExit();
        try {
            typePassword(bar, "3838");
            fail("the app did not exit");
        } catch (ExitCalled exit) {
            assertEquals(0, exit.status);
        }
        System.setSecurityManager(null);
        assertEquals(0, Shadow.<ShadowStatusBarManager>extract(app.getSystemService("statusbar")).getDisableFlags());
    }
}

/*
 * Builds the tour menu for the sample's first tour and checks, through HockeyApp's static state,
 * that it registered crash reporting with the hockeyapp_app_id string and installed HockeyApp's
 * uncaught-exception handler. That handler is JVM-wide, so the previous one is saved first and
 * restored in finally; otherwise it would outlast this test.
 */
package com.aldenor.orpheodroidui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidui.R;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/** The tour menu registers HockeyApp crash reporting with hockeyapp_app_id; with no crash report there is nothing to send. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Test
    public void menuRegistersCrashReporting() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // The current tour is set on the TourMLManager singleton before the menu activity is
            // built.
            TourMLManager.getInstance().setCurrentTour(Samples.tour1());
            MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

            // identifier is a private static field of CrashManager, read by reflection.
            assertEquals(menu.getString(R.string.hockeyapp_app_id), ReflectionHelpers.getStaticField(CrashManager.class, "identifier"));
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
            // Zero stored stack traces and no crash in the last session: there is no report to
            // send.
            assertEquals(0, CrashManager.hasStackTraces(new WeakReference<>(menu.getApplicationContext())));
            assertFalse(CrashManager.didCrashInLastSession().get());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

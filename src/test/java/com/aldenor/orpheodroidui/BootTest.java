/*
 * Boots BootActivity from the launcher intent on the visitor build and passes text to onQRCodeRead
 * as if the camera had read it. Activation JSON is stored in DataFilesPersistence as the
 * application id, server URI and version id, and LoadingActivity is then started. Any other text
 * stores nothing. Camera support and permissions are granted before each test so that the QR
 * screen can open.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** QR activation on the visitor build, from the launcher activity as Start.java runs it (the kiosk build's process start: KioskTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = KioskTest.FreshProcessApplication.class)
public class BootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same file store the activity writes to, so values stored by the activity are
     * visible here.
     */
    private final IDataPersistence persistence = new DataFilesPersistence(app);

    @Before
    public void camera() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_SETTINGS);
    }

    @Test
    public void qrActivationIsStoredThenLoadingStarts() {
        assertNull(persistence.getServerURI()); // the visitor build stores nothing at start
        BootActivity boot = boot();
        // No activity has been started: the boot screen stays on its QR scanner.
        assertNull(next()); // the QR screen waits

        // projectUUID, serverURI and publicationUUID map to the application id, the server URI and
        // the version id checked below. The empty point array gives no corner positions.
        boot.onQRCodeRead("{\"projectUUID\":\"" + Samples.APPLICATION_ID + "\",\"serverURI\":\"" + Samples.SERVER_URI
                + "\",\"publicationUUID\":\"7\"}", new PointF[0]);
        assertEquals(Samples.APPLICATION_ID, persistence.getApplicationId());
        assertEquals(Samples.SERVER_URI, persistence.getServerURI());
        assertEquals("7", persistence.getVersionId());
        // The next started activity is the loading screen, which begins the download.
        assertEquals(LoadingActivity.class.getName(), next().getComponent().getClassName());
    }

    /** A text that is not the activation JSON stores nothing, and the QR screen waits for another code. */
    @Test
    public void otherTextStoresNothingAndTheQrScreenWaits() {
        BootActivity boot = boot();
        boot.onQRCodeRead("https://example.org/not-json", new PointF[0]);
        assertNull(persistence.getApplicationId());
        assertNull(persistence.getServerURI());
        assertNull(next());
        // The activity keeps running so that another code can be read.
        assertFalse(boot.isFinishing());
    }

    private BootActivity boot() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the full lifecycle up to resumed, so the QR screen is shown when this
        // returns.
        return Robolectric.buildActivity(BootActivity.class, launch).setup().get();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }
}

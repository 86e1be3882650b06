/*
 * Drives the app from its boot screen through loading under Robolectric, checking which activity
 * each step starts next and what ends up stored. Most tests scan a QR code through the Flow rule,
 * then follow the started intents until the languages screen opens. Downloaded data is checked
 * through DataFilesPersistence and the ServerManager and ThemeManager singletons. The remaining
 * tests cover the boot permission gate, a pause and resume during loading, the failure popups, a
 * full-download build and the loading animations.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

import contentserver.ContentServer;

/** From BootActivity through the loading screens to the languages screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadingTest {
    /**
     * The application document's path relative to the content folder, which flow.edit rewrites
     * before a scan.
     */
    private static final String APP = "app/" + Samples.APPLICATION_ID + ".xml";

    /**
     * JUnit only applies a rule held in a public field, so this field cannot be private.
     */
    @Rule
    public final Flow flow = new Flow();

    /** On a phone build: no device admin is asked for; the camera permission, then the QR scanner; a saved activation goes on to loading. */
    @Test
    public void bootGateOnAPhone() throws Exception {
        // The camera feature is set before BootActivity is built, so the activity's setup already
        // sees it.
        shadowOf(flow.app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        for (Intent i; (i = shadowOf(flow.app).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent()); // permission requests only: no device admin activation
        }
        // The camera must be the first entry of the most recent permission request.
        assertEquals(Manifest.permission.CAMERA, shadowOf(boot).getLastRequestedPermission().requestedPermissions[0]);

        // The shadow only records the request, so the grant is set on the shadow and the result is
        // handed to the activity by hand.
        shadowOf(flow.app).grantPermissions(Manifest.permission.CAMERA);
        boot.onRequestPermissionsResult(684, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(boot.findViewById(R.id.qrcode_qrdecoderview));

        // With an application ID and server URI already stored, a fresh BootActivity skips the
        // scanner and starts LoadingActivity.
        DataFilesPersistence persistence = new DataFilesPersistence(flow.app);
        persistence.saveApplicationID(Samples.APPLICATION_ID);
        persistence.saveServerURI(flow.base());
        Robolectric.buildActivity(BootActivity.class).setup();
        assertEquals(LoadingActivity.class.getName(), flow.next().getComponent().getClassName());
    }

    /** The application's local server is tried first; application, theme and assets come down, then the languages screen. */
    @Test
    public void loadingUsesTheLocalServerThenOpensLanguages() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports.
        ContentServer local = new ContentServer(Samples.CONTENT, 0);
        local.start();
        try {
            String localUri = "http://127.0.0.1:" + local.getPort() + "/";
            // Replacing the opening PropertySet tag puts the two local-server properties first in
            // the set.
            flow.edit(APP, "<tourml:PropertySet>", "<tourml:PropertySet><tourml:Property tourml:name=\"server_local_uri\">" + localUri
                    + "</tourml:Property><tourml:Property tourml:name=\"server_local_ip\">127.0.0.1</tourml:Property>");
            new File(flow.content, "media/app_tour_bg.png").delete(); // only the local server has it

            Activity loading = flow.scan(flow.qr());
            assertTrue(loading instanceof LoadingActivity);
            assertEquals(LanguagesActivity.class.getName(), flow.next(loading).getComponent().getClassName());

            DataFilesPersistence persistence = new DataFilesPersistence(flow.app);
            assertTrue(persistence.isApplicationSaved(Samples.APPLICATION_ID));
            // The asset is recorded under the base URI's path even though only the local server
            // could serve it.
            assertTrue(persistence.isSourceSaved(flow.base() + "media/app_tour_bg.png"));
            // The checked server must be the local one, which shows it was tried before the base
            // URI.
            assertEquals(localUri, ServerManager.getInstance().getCheckedServer().getUri());
            assertEquals(Integer.valueOf(-14800806), ThemeManager.getInstance().getProperty("theme_nav_bar_bg_color"));
        } finally {
            local.stop();
        }
    }

    /** Leaving the loading screen and coming back while it loads goes on with the one chain: the languages screen opens once. */
    @Test
    public void resumeDuringLoadingOpensLanguagesOnce() throws Exception {
        // The saved activation's own loading screen is drained next, so that only the scanned QR's
        // loading screen is followed.
        BootActivity boot = flow.boot();
        while (shadowOf(flow.app).getNextStartedActivity() != null) ; // a saved activation's loading screen
        boot.onQRCodeRead(flow.qr(), new PointF[0]);
        // Pausing and resuming mid-load stands for leaving the screen and coming back to it.
        Robolectric.buildActivity(LoadingActivity.class, flow.next()).setup().pause().resume();
        assertEquals(LanguagesActivity.class.getName(), flow.next().getComponent().getClassName());
        // A second languages intent here would mean the resume started another loading chain.
        assertNull(flow.next());
    }

    /** Loading failures: no server answers, or the server has no such application: the code's messages, OK closes. */
    @Test
    public void unreachableServerAndFailedDownloadShowTheirMessages() throws Exception {
        // The socket is closed right after it gets a free port, so nothing is listening there when
        // the app connects.
        int dead;
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        // Only the QR's server address changes, so the failure comes from the connection alone.
        Activity loading = flow.scan(flow.qr().replace(flow.base(), "http://127.0.0.1:" + dead + "/"));
        assertEquals("No server available", ShadowToast.getTextOfLatestToast());
        assertPopupThenFinish(loading);

        // Here the server answers but has no such application, which gives the same popup without
        // the toast.
        loading = flow.scan(flow.qr().replace(Samples.APPLICATION_ID, "no-such-app"));
        assertPopupThenFinish(loading);
    }

    /**
     * Checks that the latest dialog is the download-failure popup, that OK finishes the loading
     * screen, and that nothing else was started.
     */
    private void assertPopupThenFinish(Activity loading) throws Exception {
        Popup popup = (Popup) ShadowDialog.getLatestDialog();
        assertEquals("Download failed", ((TextView) popup.findViewById(R.id.popup_title)).getText().toString());
        assertEquals(flow.app.getString(R.string.loading_internet_problem), ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        popup.findViewById(R.id.popup_ok).performClick();
        assertTrue(loading.isFinishing());
        assertNull(flow.next());
    }

    /** A full-download build: every tour and every tour asset are stored before the languages screen. */
    @Test
    @Config(qualifiers = "mcc998")
    public void fullLoadingDownloadsEveryTour() throws Exception {
        Activity loading = flow.scan(flow.qr());
        assertTrue(loading instanceof FullLoadingActivity);
        assertEquals(LanguagesActivity.class.getName(), flow.next(loading).getComponent().getClassName());

        DataFilesPersistence persistence = new DataFilesPersistence(flow.app);
        // Every file in the content's media folder must be stored under the base URI.
        for (File media : new File(flow.content, "media").listFiles()) {
            assertTrue(media.getName(), persistence.isSourceSaved(flow.base() + "media/" + media.getName()));
        }
        assertTrue(persistence.isTourSaved(Samples.TOUR1_ID));
        assertTrue(persistence.isTourSaved("22222222-bbbb-4bbb-8bbb-000000000002"));
        // each tour is asked for with the QR's version once
        int tourRequests = 0;
        // Requests are counted from the TourMLApi log, so this check depends on that tag and on
        // the logged URL text.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("TourMLApi")) {
            if (log.msg.contains("/tours/")) {
                assertTrue(log.msg, log.msg.endsWith(".xml?versionID=1"));
                tourRequests++;
            }
        }
        // More than one request shows that several tours were fetched, not only the first.
        assertTrue(tourRequests > 1);
    }

    /** The loading_animation_* assets play (intro, loop, outro) before the languages screen; a theme animation plays in LottieActivity instead. */
    @Test
    public void loadingAnimationsPlayThenLanguages() throws Exception {
        Activity loading = flow.scan(flow.qr());
        // The default layout is hidden while the loading_animation_* assets play.
        assertEquals(View.INVISIBLE, loading.findViewById(R.id.loading_default_layout).getVisibility());
        assertEquals(LanguagesActivity.class.getName(), flow.next(loading).getComponent().getClassName());
        assertEquals(View.VISIBLE, loading.findViewById(R.id.loading_lottie_view_outro).getVisibility());

        // A minimal Lottie document with no layers, running from frame 0 to frame 15 at 30 fps.
        String json = "{\"v\":\"5.1.1\",\"fr\":30,\"ip\":0,\"op\":15,\"w\":10,\"h\":10,\"layers\":[]}";
        flow.edit(APP, "<tourml:PropertySet>", "<tourml:PropertySet><tourml:Property tourml:name=\"theme_loading_animation\">" + json + "</tourml:Property>");

        // Once the theme sets an animation, loading starts LottieActivity instead of the languages
        // screen.
        Intent lottie = flow.next(flow.scan(flow.qr()));
        assertEquals(LottieActivity.class.getName(), lottie.getComponent().getClassName());
        assertEquals(json, lottie.getStringExtra("LOTTIE_JSON"));
        // The languages screen opens only after LottieActivity has been built and run.
        Activity animation = flow.open(lottie);
        assertEquals(LanguagesActivity.class.getName(), flow.next(animation).getComponent().getClassName());
    }
}

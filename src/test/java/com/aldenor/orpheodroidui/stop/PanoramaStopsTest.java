/*
 * Opens the 360 stop and the KRPANO stop. assertShows waits for the WebView to load a URL, then
 * checks three things. The URL's path is 360.html under zips/<zip> in the external files
 * directory. The file at that URL holds the expected text. The progress bar stays visible until
 * the page-finished callback is fired by hand.
 */
package com.aldenor.orpheodroidui.stop;

import static com.aldenor.orpheodroidui.SampleTour.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.m360.Stop360Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The 360 stop and the KRPANO stop: their zip unpacked where they read 360.html, which their WebView opens. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaStopsTest {
    /**
     * The SampleTour rule prepares the sample tour for each test. JUnit needs the field to be
     * public.
     */
    @Rule
    public SampleTour sample = new SampleTour();

    @Test
    public void panoramaStop360ShowsThe360HtmlOfItsZip() throws Exception {
        Stop360Activity panorama = OtherStops.open(sample, "Square");
        // "s_360" is the folder under zips that this stop's zip unpacks into.
        assertShows(panorama, R.id.stop_360_webview, R.id.stop_360_progressbar, "s_360", "Panorama of the square");
    }

    @Test
    public void krpanoStopShowsThe360HtmlOfItsZipOnBlack() throws Exception {
        StopKRPANOActivity panorama = OtherStops.open(sample, "Hall");
        WebView web = assertShows(panorama, R.id.stop_krpano_webview, R.id.stop_krpano_progressbar, "s_krpano", "Panorama of the hall");
        // The KRPANO WebView sits on opaque black.
        assertEquals(0xff000000, shadowOf(web).getBackgroundColor());
    }

    private static WebView assertShows(Activity screen, int webId, int progressId, String zip, String text) throws Exception {
        WebView web = (WebView) screen.findViewById(webId);
        // await repeats the supplier until it gives a non-null URL, and returns that URL.
        String url = await(() -> shadowOf(web).getLastLoadedUrl());
        // Only the decoded paths are compared, so differences in URL scheme or escaping do not
        // matter.
        assertEquals(new File(screen.getExternalFilesDir(null), "zips/" + zip + "/360.html").toURI().getPath(), new URI(url).getPath());
        // Reads the file back through the URL, which shows the page was unpacked where the WebView
        // looks.
        assertTrue(new String(Files.readAllBytes(new File(new URI(url)).toPath()), StandardCharsets.UTF_8).contains(text));
        View progress = screen.findViewById(progressId);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url); // the page loaded (the host has no web engine)
        assertEquals(View.GONE, progress.getVisibility());
        return web;
    }
}

/*
 * Robolectric tests of the tours screen, each driven through the Flow rule. A test may first edit
 * the sample content files, then picks a language row, opens the screen from the intent that click
 * starts, and acts on the card's state button. After each click, flow.settle() lets pending work
 * finish before the card's label, saved files and next intent are checked. Content edits have to
 * come before tours() is called, because the screen reads the content when it opens.
 */
package com.aldenor.orpheodroidui.tours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.Flow;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The tours screen of the chosen language and its tour cards, reached from the QR screen. */
@RunWith(RobolectricTestRunner.class)
public class ToursTest {
    /**
     * Path of the sample application file, relative to flow.content; two tests rewrite it before
     * the screen opens.
     */
    private static final String APP = "app/" + Samples.APPLICATION_ID + ".xml";

    @Rule
    public final Flow flow = new Flow();

    /**
     * Clicks the given row of the languages list and opens the activity named by the intent that
     * click starts; row 1 gives French labels such as "Commencer".
     */
    private ToursActivity tours(int languageRow) throws Exception {
        Activity languages = flow.languages();
        ListView list = (ListView) languages.findViewById(R.id.languages_list);
        // getChildAt needs the row to be laid out already; the position passed is the same row
        // index, with id 0.
        list.performItemClick(list.getChildAt(languageRow), languageRow, 0);
        return (ToursActivity) flow.open(flow.next(languages));
    }

    /**
     * Reads the first view with this id in the activity's tree, which these tests treat as the
     * first card's label.
     */
    private static String state(Activity tours) {
        return ((TextView) tours.findViewById(R.id.tour_item_state)).getText().toString();
    }

    /** One card per tour of the language, the skipped id left out, the page width from the integers; home goes back to boot. */
    @Test
    public void oneCardPerTourOfTheLanguage() throws Exception {
        ToursActivity tours = tours(0);
        PagerAdapter adapter = ((VerticalToursViewPager) tours.findViewById(R.id.tours_pager_vertical)).getAdapter();
        assertEquals(5, adapter.getCount()); // tour 1, the media, other stops, maps and triggers tours (tour3 is skipped)
        assertEquals(Samples.TOUR1_ID, ((ToursItemFragment) ((ToursPagerAdapter) adapter).getItem(0)).getArguments().getString("TOUR_REF_ID"));
        assertEquals("Sample tour", ((TextView) tours.findViewById(R.id.tour_item_title)).getText().toString());
        assertEquals(0.85f, adapter.getPageWidth(0), 0.001f);

        // The home icon must start BootActivity and finish the tours screen, as the next two
        // checks show.
        tours.findViewById(R.id.actionbar_custom_view_home_icon).performClick();
        assertEquals(BootActivity.class.getName(), flow.next(tours).getComponent().getClassName());
        assertTrue(tours.isFinishing());
    }

    /** An application without TourRef elements (a null list) opens the tours screen with no card. */
    @Test
    public void applicationWithoutToursShowsNoCard() throws Exception {
        File app = new File(flow.content, APP);
        // (?s) lets the dot match newlines, and the greedy .* runs from the first <TourRef to the
        // last </TourRef>, so every tour reference and anything between them is removed in one
        // pass.
        Flow.write(app, Flow.read(app).replaceAll("(?s)<TourRef.*</TourRef>", ""));
        ToursActivity tours = tours(0);
        assertEquals(0, ((VerticalToursViewPager) tours.findViewById(R.id.tours_pager_vertical)).getAdapter().getCount());
    }

    /** The card fetches its tour, downloads the assets with progress, pauses and resumes, then opens the tour in intent_menu's class. */
    @Test
    public void cardDownloadsPausesResumesAndOpens() throws Exception {
        // the audio is served by a server that holds the rest of it until released, so the download can be paused midway
        CountDownLatch release = new CountDownLatch(1);
        byte[] audio = Files.readAllBytes(new File(flow.content, "media/t1_audio_tone.wav").toPath());
        // Port 0 lets the system pick a free loopback port; the test reads it back from
        // getAddress().
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // The full length is declared up front, so the client waits for the missing bytes
            // instead of seeing the stream end early.
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream out = exchange.getResponseBody();
            // The sample file must be longer than 4096 bytes, or this write throws; the flush
            // sends the first part at once so progress can show.
            out.write(audio, 0, 4096);
            out.flush();
            try {
                // If no one releases it, the handler carries on after 20 seconds, so a failed test
                // cannot hang the server forever.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(audio, 4096, audio.length - 4096);
            out.close();
        });
        slow.start();
        try {
            String slowUri = "http://127.0.0.1:" + slow.getAddress().getPort() + "/media/t1_audio_tone.wav";
            // Points the tour's audio asset at the slow server in place of the content base URL.
            flow.edit("tours/tour1.xml", flow.base() + "media/t1_audio_tone.wav", slowUri);
            ToursActivity tours = tours(0);
            assertEquals("Download", state(tours));

            View action = tours.findViewById(R.id.tour_item_state_image);
            action.performClick();
            assertEquals("Downloading", state(tours));
            flow.settle();
            assertEquals(View.VISIBLE, tours.findViewById(R.id.tour_item_progress).getVisibility());
            // A second click on the same button pauses the running download.
            action.performClick();
            assertEquals("Paused", state(tours));
            release.countDown();
            // The rest of the bytes are sent after the pause, yet the source must stay unsaved and
            // the label must stay Paused.
            flow.settle();
            DataFilesPersistence persistence = new DataFilesPersistence(flow.app);
            assertEquals("Paused", state(tours));
            assertFalse(persistence.isSourceSaved(slowUri));

            // On resume, the latch is already at zero, so a fresh request gets the whole file
            // without waiting.
            action.performClick();
            assertEquals("Downloading", state(tours));
            flow.settle();
            assertEquals("Start", state(tours));
            assertTrue(persistence.isSourceSaved(slowUri));
            assertEquals(100, ((SeekBar) tours.findViewById(R.id.tour_item_progress_seekbar)).getProgress());

            // Once the tour is fully downloaded, the button opens it: the menu starts and the
            // TourMLManager singleton holds tour 1 as current.
            action.performClick();
            Intent menu = flow.next(tours);
            assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
            assertEquals(Samples.TOUR1_ID, TourMLManager.getInstance().getCurrentTour().getId());
            assertTrue(tours.isFinishing());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            slow.stop(0);
        }
    }

    /** A downloaded tour whose server copy gained an asset asks for an update. */
    @Test
    public void newerTourOnTheServerNeedsAnUpdate() throws Exception {
        ToursActivity tours = tours(1);
        tours.findViewById(R.id.tour_item_state_image).performClick();
        flow.settle();
        // The download of tour 2 ends in the French "start" label.
        assertEquals("Commencer", state(tours));

        // The new asset's file is copied from an existing image so the server can serve it.
        Files.copy(new File(flow.content, "media/t2_slide_1.png").toPath(), new File(flow.content, "media/t2_slide_new.png").toPath());
        // The new Asset element is inserted in front of the tour's Connection element, which
        // changes the server copy of tour2.xml.
        flow.edit("tours/tour2.xml", "\t<tourml:Connection ", "\t<tourml:Asset tourml:id=\"t2-asset-new\" tourml:type=\"image\"><tourml:Source tourml:uri=\""
                + flow.base() + "media/t2_slide_new.png\" tourml:format=\"image/png\" tourml:part=\"image\" tourml:filesize=\"137\"/></tourml:Asset>\n\t<tourml:Connection ");
        // The screen is opened again straight from an intent, so its card is built anew against
        // the edited server copy.
        tours = (ToursActivity) flow.open(new Intent(flow.app, ToursActivity.class));
        assertEquals("Mettre à jour", state(tours));
    }

    /** With the theme's site_attendance_check, a tour opens only while the visitor's beacons were seen lately. */
    @Test
    public void attendanceCheckNeedsARecentBeacon() throws Exception {
        // Adds the attendance property as the first entry of the application's PropertySet.
        flow.edit(APP, "<tourml:PropertySet>", "<tourml:PropertySet><tourml:Property tourml:name=\"site_attendance_check\">true</tourml:Property>");
        ToursActivity tours = tours(1);
        View action = tours.findViewById(R.id.tour_item_state_image);
        action.performClick();
        flow.settle();

        // With the tour downloaded, this click tries to open it, but no recent beacon is known, so
        // a popup appears and no activity starts.
        action.performClick();
        Popup popup = (Popup) ShadowDialog.getLatestDialog();
        assertEquals(flow.app.getString(R.string.popup_message_not_allowed), ((TextView) popup.findViewById(R.id.popup_message)).getText().toString());
        assertNull(flow.next());

        // Puts a scanner that always reports a recent scan into the static field the app reads;
        // only the overridden method matters here.
        OrpheoApplication.BleScan = new BleScan(flow.app, "[]", "{}", "[]", 60000) {
            @Override
            public boolean isBleScannedRecently() {
                return true; // a beacon of the site was scanned a moment ago
            }
        };
        // The same click now passes the check and opens the menu.
        action.performClick();
        assertEquals(MenuActivity.class.getName(), flow.next(tours).getComponent().getClassName());
    }
}

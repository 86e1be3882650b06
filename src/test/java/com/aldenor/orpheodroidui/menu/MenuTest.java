/*
 * Drives the tour menu that the SampleTour rule opens after downloading a sample tour: its tabs
 * and pager pages, the quit dialog, the wake lock, the introduction stop, the stop screens opened
 * from the list, keypad and QR tabs, broadcasts that control the open stop, and the UDP code sent
 * when a stop opens. Each test sets the menu field from sample.open(), and the private helpers
 * read it, so they can only be used after that. Started activities are read from the application
 * shadow's getNextStartedActivity, which hands out one intent per call, so the reads follow the
 * order in which stops are opened. idle runs pending main-looper work for the given milliseconds
 * before anything is checked.
 */
package com.aldenor.orpheodroidui.menu;

import static com.aldenor.orpheodroidui.SampleTour.await;
import static com.aldenor.orpheodroidui.SampleTour.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.menu.fragments.keyboard.StopKeyboardFragment;
import com.aldenor.orpheodroidui.menu.fragments.list.ListAdapter;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.menu.fragments.news.StopNewsFragment;
import com.aldenor.orpheodroidui.menu.fragments.popup.StopPopupFragment;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.menu.fragments.unknown.StopUnknownFragment;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARContextActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidui.usermanual.UserManualActivity;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/** The tour menu of the downloaded sample tour, its tabs, and the stops they open. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The rule downloads and opens the sample tours and keeps the menu's controller in
     * sample.menu, which tests use to pause, stop and destroy the menu.
     */
    @Rule
    public SampleTour sample = new SampleTour();

    /**
     * Set by each test from sample.open(); pager, page, tab, title, back and broadcast all read
     * it.
     */
    private MenuActivity menu;

    @Test
    @Config(qualifiers = "mcc901")
    public void menuHasOneTabPerTabStopAndAsksBeforeQuitting() throws Exception {
        menu = sample.open();
        // Fetched while the menu is alive so that its release can be checked after destroy.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        TabHost tabs = (TabHost) menu.findViewById(R.id.menu_tabhost);
        // Parallel arrays: index i gives a tab's tag, its shown title and the class of its page;
        // the compass tab has no known type and gets the unknown-stop fragment.
        String[] ids = {"t1-list", "t1-keyboard", "t1-news", "t1-qrcode", "t1-tab-compass"};
        String[] titles = {"List", "Keyboard", "News", "QR code", "Compass"};
        Class<?>[] pages = {StopListFragment.class, StopKeyboardFragment.class, StopNewsFragment.class, StopQRCodeFragment.class, StopUnknownFragment.class};
        // The pager has exactly one page per tab.
        assertEquals(ids.length, pager().getAdapter().getCount());
        for (int i = 0; i < ids.length; i++) {
            // The tab host shadow finds each tab spec by its tag; the spec's indicator view holds
            // the title and the icon.
            View tab = shadowOf(shadowOf(tabs).getSpecByTag(ids[i])).getIndicatorAsView();
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
            // -986896 is the packed colour int expected for every tab title.
            assertEquals(-986896, ((TextView) tab.findViewById(R.id.tabsText)).getCurrentTextColor());
            assertEquals(pages[i], page(i).getClass());
            // the QR tab stop has a thumbnail, shown as its icon; list, keypad and news show their tab_*_on shape
            if (i < 4) {
                // The tab id is the failure message; only index 3, the QR tab, expects a bitmap
                // icon.
                assertEquals(ids[i], i == 3, tab.findViewById(R.id.tabsIcon).getBackground() instanceof BitmapDrawable);
            }
        }
        // the bar shows the tour's title until the current tab titles it with its stop
        assertEquals("All stops", title());

        // tab selects the tab and then idles so the pager can follow.
        tab(1);
        assertEquals(1, pager().getCurrentItem());

        // Back does not finish the menu at once; it shows a confirmation dialog.
        menu.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the tour?", shadowOf(quit).getMessage().toString());
        // The negative button keeps the menu; idle lets posted work run before the check.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        // A second back brings a new dialog, whose positive button finishes the menu.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(menu.isFinishing());

        // The wake lock is released only once the lifecycle reaches destroy.
        sample.menu.pause().stop().destroy();
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void introductionStopOpensOncePerRun() throws Exception {
        // The set of introduced stops is static and survives across tests in one JVM, so it is
        // cleared for the introduction to play.
        OrpheoApplication.mStopsIntroductionAlreadyPlayed.clear();
        sample.open(SampleTour.TOUR2, SampleTour.TOUR2_ID);
        // Opening tour 2's menu starts its introduction stop by itself.
        Intent intro = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StopSlideShowActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("t2-stop-slideshow", intro.getStringExtra("stop"));

        sample.menu.pause().stop().destroy();
        // Reopening in the same run finds the stop already in the static set, so nothing is
        // started.
        sample.openMenu();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void introductionStopOpensPastAStopWithATextKeycode() throws Exception {
        OrpheoApplication.mStopsIntroductionAlreadyPlayed.clear();
        sample.download(SampleTour.TOUR2, SampleTour.TOUR2_ID);
        // A keycode with the non-numeric value "A1" is parsed by Gson and added to a tab stop
        // before the menu opens; the introduction must still be reached.
        Property code = new Gson().fromJson("{name: 'keycode', property: 'A1'}", Property.class);
        TourMLManager.getInstance().getStopById(sample.tour, "t2-tab-list").getPropertySet().getList().add(code);
        sample.openMenu();
        assertEquals("t2-stop-slideshow", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("stop"));
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void openingAStopStartsItsScreenRecordsItAndSendsItsCodeByUdp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The connectivity shadow reports a connected Wi-Fi network before the menu opens.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The socket binds on loopback at the app's UDP triggering port before the menu opens, so
        // no datagram is lost; the 5-second timeout makes receive throw instead of hanging.
        try (DatagramSocket socket = new DatagramSocket(app.getResources().getInteger(R.integer.neo_upd_triggering_port), InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(5000);
            menu = sample.open();
            // Row 0 of the list page is the audio stop.
            shadowOf(list(page(0))).performItemClick(0);
            Intent audio = shadowOf(app).getNextStartedActivity();
            assertEquals(StopAudioActivity.class.getName(), audio.getComponent().getClassName());
            assertEquals("t1-stop-audio", audio.getStringExtra("stop"));
            // Opening a stop records it in the menu's set of played stops.
            assertTrue(menu.getStopsAlreadyPlayed().contains(TourMLManager.getInstance().getStopById(sample.tour, "t1-stop-audio")));
            // The audio stop's code, 101, arrives on the socket.
            assertEquals("101", receive(socket, "101"));

            // Each entry pairs a tour 1 stop id with the activity its type must start; the url and
            // html stops share the HTML screen, and both flip types share one screen.
            Object[][] screens = {
                    {"t1-stop-slideshow", StopSlideShowActivity.class}, {"t1-stop-360", com.aldenor.orpheodroidui.stop.m360.Stop360Activity.class},
                    {"t1-stop-html", StopHTMLActivity.class}, {"t1-view-url", StopHTMLActivity.class},
                    {"t1-view-video", StopVideoActivity.class}, {"t1-view-ar", StopARContextActivity.class},
                    {"t1-view-krpano", StopKRPANOActivity.class}, {"t1-view-quizz-texts", StopQuizzTextsActivity.class},
                    {"t1-view-quizz-images", StopQuizzImagesActivity.class}, {"t1-view-flip-images", StopFlipImagesActivity.class},
                    {"t1-view-flip-image", StopFlipImagesActivity.class}, {"t1-view-youtube", StopYoutubeActivity.class},
                    {"t1-view-alarm", AlarmActivity.class}};
            for (Object[] screen : screens) {
                // openStop returns true when it started a screen.
                assertTrue(menu.openStop(sample.tour, TourMLManager.getInstance().getStopById(sample.tour, (String) screen[0])));
                Intent started = shadowOf(app).getNextStartedActivity();
                assertEquals((String) screen[0], ((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
                assertEquals(screen[0], started.getStringExtra("stop"));
            }
            // One of the stops opened above sends PLAY_VIDEO; receive skips the earlier datagrams
            // until it comes.
            assertEquals("PLAY_VIDEO", receive(socket, "PLAY_VIDEO"));

            menu.openStop(sample.tour, TourMLManager.getInstance().getStopById(sample.tour, "t1-view-unity"));
            // The Unity stop's intent carries the stop's title in poi_name.
            assertEquals("Unity scene", shadowOf(app).getNextStartedActivity().getStringExtra("poi_name"));
            menu.openStop(sample.tour, TourMLManager.getInstance().getStopById(sample.tour, "t1-view-manual"));
            assertEquals(UserManualActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // 16 = the audio stop, the 13 stops in the table, the Unity stop and the manual, each
            // recorded once.
            assertEquals(16, menu.getStopsAlreadyPlayed().size());
        }
    }

    @Test
    public void stopBroadcastPausesResumesAndFinishesTheOpenStop() throws Exception {
        // Every media source reports a 1000 ms length and no preparation delay, so the audio
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        menu = sample.open();
        shadowOf(list(page(0))).performItemClick(0);
        // SampleTour.next builds the activity started by the tap and returns its controller.
        ActivityController<? extends Activity> screen = SampleTour.next();
        StopAudioActivity audio = (StopAudioActivity) screen.get();
        // Gives the player time to finish preparing before Play is pressed.
        idle(500);
        audio.getWindow().getDecorView().findViewById(R.id.mediacontroller_play_pause).performClick();
        assertTrue(audio.isPlaying());

        // The command travels as a boolean extra named by the action; see broadcast.
        broadcast(StopActivity.BROADCAST_ACTION_STOP_PAUSE);
        assertFalse(audio.isPlaying());
        broadcast(StopActivity.BROADCAST_ACTION_STOP_RESUME);
        assertTrue(audio.isPlaying());
        broadcast(StopActivity.BROADCAST_ACTION_STOP_FINISH);
        assertTrue(audio.isFinishing());
        // The stop screen is taken down so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void listTabDrillsIntoGroupsAndOpensListPopups() throws Exception {
        menu = sample.open();
        ListView list = list(page(0));
        // The list page shows the tour's top-level stops in this order.
        String[] items = {"A tone", "Two colours", "Panorama", "About", "First floor", "Highlights", "Did you know?"};
        assertEquals(items.length, list.getAdapter().getCount());
        for (int i = 0; i < items.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(items[i], ((TextView) row.findViewById(R.id.list_item_text)).getText().toString());
            // -256 is the packed colour int the rows' text must have.
            assertEquals(-256, ((TextView) row.findViewById(R.id.list_item_text)).getCurrentTextColor());
        }
        View audioRow = list.getAdapter().getView(0, null, list);
        // await waits until the audio row's thumbnail drawable has been set.
        await(() -> ((android.widget.ImageView) audioRow.findViewById(R.id.list_item_vignette)).getDrawable());
        View groupRow = list.getAdapter().getView(4, null, list);
        // Group rows show their description in the view with id list_item_webview, which is a
        // TextView.
        TextView groupDescription = groupRow.findViewById(R.id.list_item_webview);
        assertEquals("Rooms 1 to 3", groupDescription.getText().toString());
        assertEquals(-256, groupDescription.getCurrentTextColor());

        shadowOf(list).performItemClick(4); // Group: drills down in place
        assertEquals("First floor", title());
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0); // List Item: drills down again
        // The list item's drill shows its child stops; the first is titled "Two colours".
        assertEquals("Two colours", ((com.aldenor.orpheodroidmodel.tourml.Stop) list.getAdapter().getItem(0)).getTitle());
        back();
        back();
        assertEquals(items.length, list.getAdapter().getCount());
        // Back at the top level, the back arrow is hidden.
        assertEquals(View.GONE, menu.getOrpheoActionBar().getBackImageView().getVisibility());

        shadowOf(list).performItemClick(5); // Poi List: a popup list over the menu
        idle(500);
        // Popups are added as fragments tagged popupFragment_ and a number, the first one being 0.
        StopListFragment popup = (StopListFragment) menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0");
        ListView popupList = list(popup);
        assertEquals(2, popupList.getAdapter().getCount());
        // -16744448 is the packed colour int expected for the popup list's background.
        assertEquals(-16744448, ((ColorDrawable) popup.getView().findViewById(R.id.list_background_imageview).getBackground()).getColor());
        assertEquals("Highlights", title());
        back();
        idle(500);
        // Back removes the popup fragment.
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0"));
    }

    @Test
    public void aRecycledListRowShowsOnlyItsOwnStopsThumbnail() throws Exception {
        menu = sample.open();
        ListView list = list(page(0));
        List<Stop> stops = Arrays.asList((Stop) list.getAdapter().getItem(0), (Stop) list.getAdapter().getItem(1));
        // A new adapter over just the first two stops, so positions 0 and 1 are "A tone" and "Two
        // colours".
        ListAdapter adapter = new ListAdapter(menu, new DataFilesPersistence(menu), sample.tour, stops, false, 0, 0);
        View row = adapter.getView(1, null, list);
        ((android.view.ViewGroup) menu.findViewById(android.R.id.content)).addView(row); // shown, as a list's rows are
        adapter.getView(0, row, list); // the row of "A tone" waits for its thumbnail
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_progressbar).getVisibility());
        adapter.getView(1, row, list); // scrolled on before the thumbnail is drawn
        idle(100);
        // After the looper runs, the late thumbnail of "A tone" is not drawn into the row now
        // bound to position 1.
        assertEquals(View.GONE, row.findViewById(R.id.list_item_vignette).getVisibility());
    }

    @Test
    public void newsTabLeftWithTheMenuBeforeItsPageIsBuilt() throws Exception {
        menu = sample.open();
        ((TabHost) menu.findViewById(R.id.menu_tabhost)).setCurrentTab(2);
        WebView web = page(2).getView().findViewById(R.id.stop_html_webview);
        // The menu is destroyed before the looper has run, while the news page's HTML is still
        // pending.
        sample.menu.pause().stop().destroy();
        // The HTML load still completes after destroy; the test passes as long as nothing throws.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL());
        idle(100);
    }

    @Test
    public void newsTabShowsItsStopHtml() throws Exception {
        menu = sample.open();
        tab(2);
        WebView web = page(2).getView().findViewById(R.id.stop_html_webview);
        // await returns the loaded HTML data once the WebView has it; the lambda gives null until
        // then.
        String html = await(() -> shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertTrue(html, html.contains("<h1>Welcome</h1><p>Open a stop from the list or type its code.</p>"));
        // The news stop gives the bar its title.
        assertEquals("News", title());
    }

    @Test
    public void keypadOpensTheTypedStopRejectsUnknownCodesAndExitsOnTheExitCode() throws Exception {
        menu = sample.open();
        tab(1);
        View keypad = page(1).getView();
        // type presses each digit key and then OK.
        type(keypad, "101");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("t1-stop-audio", started.getStringExtra("stop"));
        // A known code opens its stop and clears the display.
        assertEquals("", ((TextView) keypad.findViewById(R.id.stop_keyboard_layout_text)).getText().toString());

        type(keypad, "999");
        // 999 matches no stop: nothing starts and a popup titled "Unknown code" shows.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Unknown code", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_title)).getText().toString());

        // The exit code calls System.exit; a security manager that allows everything but turns
        // exit into an exception lets the test read the status without ending the JVM, and finally
        // puts the old manager back.
        SecurityManager none = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allows every other action, including the later reset of the security manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            type(keypad, "159357");
            // Reached only if typing the exit code returned normally.
            throw new AssertionError("the exit code did not exit");
        } catch (SecurityException exit) {
            // The exit status is 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            System.setSecurityManager(none);
        }
    }

    @Test
    public void qrTabOpensTheStopOfTheCodeRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The QR page needs the camera feature and the camera permission.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        menu = sample.open();
        tab(3);
        QRCodeReaderView camera = page(3).getView().findViewById(R.id.qrcode_qrdecoderview);
        // The decoded-text listener is taken from the view by reflection, so codes can be handed
        // in without camera frames.
        QRCodeReaderView.OnQRCodeReadListener reader = listener(camera);

        // A JSON code naming tour 1 and a stop id opens that stop.
        reader.onQRCodeRead("{\"tourUUID\":\"" + Samples.TOUR1_ID + "\",\"stopUUID\":\"t1-stop-html\"}", new PointF[0]);
        assertEquals("t1-stop-html", shadowOf(app).getNextStartedActivity().getStringExtra("stop"));

        // Pause then resume, as happens when coming back from the stop screen.
        sample.menu.pause().resume(); // back from the stop screen
        // A URL whose keycode query is 105 opens that stop, here shown as a popup.
        reader.onQRCodeRead("http://museum.example/stop?keycode=105", new PointF[0]);
        idle(500);
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0") instanceof StopPopupFragment);

        // Plain text that names neither a stop nor a keycode shows the "Unknown QR code" popup.
        reader.onQRCodeRead("hello", new PointF[0]);
        assertEquals("Unknown QR code", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_title)).getText().toString());
    }

    @Test
    public void popupStopShowsItsTextAndColoursAndAnUnknownTabItsFallback() throws Exception {
        menu = sample.open();
        // Row 6, "Did you know?", is a popup stop.
        shadowOf(list(page(0))).performItemClick(6);
        idle(500);
        StopPopupFragment popup = (StopPopupFragment) menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0");
        WebView text = popup.getView().findViewById(R.id.stop_popup_webview);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<p>The tone is an A.</p>"));
        // -12303292 is the packed colour int expected for the popup's background.
        assertEquals(-12303292, ((ColorDrawable) popup.getView().findViewById(R.id.stop_popup_layout).getBackground()).getColor());
        assertNotNull(((android.widget.ImageView) popup.getView().findViewById(R.id.stop_popup_imageview)).getDrawable());
        popup.getView().findViewById(R.id.stop_popup_close).performClick();
        idle(500);
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("popupFragment_0"));

        // Tab 4 is the compass tab, whose page is the fallback for an unknown tab type.
        tab(4);
        assertTrue(page(4).isAdded());
        assertEquals(StopUnknownFragment.class, page(4).getClass());
    }

    private ViewPager pager() {
        return (ViewPager) menu.findViewById(R.id.menu_viewpager);
    }

    /**
     * The fragment the pager adapter gives for that index.
     */
    private Fragment page(int index) {
        return ((MenuPagerAdapter) pager().getAdapter()).getItem(index);
    }

    private static ListView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.list_listview);
    }

    /** A tap on a tab (the host's tab widget stand-in keeps no views to click: the tap's own call). */
    private void tab(int index) {
        ((TabHost) menu.findViewById(R.id.menu_tabhost)).setCurrentTab(index);
        idle(500);
    }

    private String title() {
        return menu.getOrpheoActionBar().getTitleTextView().getText().toString();
    }

    private void back() {
        menu.getOrpheoActionBar().getBackImageView().performClick();
    }

    /**
     * Each digit char maps to its key id by subtracting '0'; a non-digit would index outside the
     * array.
     */
    private static void type(View keypad, String code) {
        int[] keys = {R.id.stop_keyboard_layout_keycode_0, R.id.stop_keyboard_layout_keycode_1, R.id.stop_keyboard_layout_keycode_2,
                R.id.stop_keyboard_layout_keycode_3, R.id.stop_keyboard_layout_keycode_4, R.id.stop_keyboard_layout_keycode_5,
                R.id.stop_keyboard_layout_keycode_6, R.id.stop_keyboard_layout_keycode_7, R.id.stop_keyboard_layout_keycode_8,
                R.id.stop_keyboard_layout_keycode_9};
        for (char digit : code.toCharArray()) {
            keypad.findViewById(keys[digit - '0']).performClick();
        }
        keypad.findViewById(R.id.stop_keyboard_layout_keycode_ok).performClick();
    }

    /**
     * Every command goes out on one shared action; idle lets the receiver run before the caller
     * checks.
     */
    private void broadcast(String action) {
        Intent intent = new Intent(StopActivity.BROADCAST_ACTION_STOP);
        intent.putExtra(action, true);
        menu.sendBroadcast(intent);
        idle(100);
    }

    /** The listener the camera view hands its decoded text to. */
    private static QRCodeReaderView.OnQRCodeReadListener listener(QRCodeReaderView view) throws Exception {
        // Takes the first declared field of the listener type; with none, the test fails with an
        // AssertionError.
        for (Field field : QRCodeReaderView.class.getDeclaredFields()) {
            if (field.getType() == QRCodeReaderView.OnQRCodeReadListener.class) {
                field.setAccessible(true);
                return (QRCodeReaderView.OnQRCodeReadListener) field.get(view);
            }
        }
        throw new AssertionError("no listener field");
    }

    /** Datagrams received until the expected one (each value is sent five times). */
    private static String receive(DatagramSocket socket, String expected) throws Exception {
        // 256 bytes hold the short codes sent here; a longer datagram would be cut to that size.
        byte[] buffer = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // The bytes are decoded with the platform default charset, which fits the ASCII codes
            // used.
            String value = new String(packet.getData(), 0, packet.getLength());
            // Other datagrams, repeats of earlier values included, are skipped; if the value never
            // comes, the socket timeout ends the loop with an exception.
            if (value.equals(expected)) return value;
        }
    }
}

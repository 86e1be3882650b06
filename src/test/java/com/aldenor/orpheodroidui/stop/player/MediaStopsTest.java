/*
 * Runs the media stops of the media sample tour end to end. Each test opens the tour menu, clicks
 * a row by its title and builds the stop activity the menu starts, then drives playback through
 * the Robolectric media player shadow and the main looper. The @Before hooks record every
 * MediaPlayer that gets created. The @After hook destroys the opened screen and clears the system
 * properties some tests set to send SNTP and YouTube lookups to the sample server. Some tests
 * change the loaded tour in memory by reflection, or build a stop from a hand-made intent, before
 * the screen opens; await is given lambdas that yield null until their condition holds.
 */
package com.aldenor.orpheodroidui.stop.player;

import static com.aldenor.orpheodroidui.SampleTour.await;
import static com.aldenor.orpheodroidui.SampleTour.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The media stops of tours/media.xml opened from the tour menu's list, their media from the tour's
 * downloaded files or from the content-server stand-in (show start time, SNTP, video info). ShadowMediaPlayer plays
 * every source as 10 s of media.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStopsTest {
    @Rule
    public SampleTour sample = new SampleTour();

    /**
     * Every player the code under test creates, in creation order, so tests can count them or take
     * the latest one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** The stop screen opened; destroyed after the test, which stops its players and tasks. */
    private ActivityController<? extends Activity> screen;

    @After
    public void close() {
        // screen stays null when a test builds no stop screen; clearing the two properties keeps
        // one test's server port out of the next test.
        if (screen != null) screen.destroy();
        System.clearProperty("sntp.port");
        System.clearProperty("youtube.info.base_url");
    }

    @Before
    public void players() {
        // MediaInfo(10000, 0) means no preparation delay, and the 10 s length is what the total
        // time label shows as 00:10.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The listener is registered before any screen opens, so no player created by a stop is
        // missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void audioStopPlaysItsFileWithAGalleryFollowingTheTimecodes() throws Exception {
        StopAudioActivity audio = open("Three colours", StopAudioActivity.class);
        // await keeps waiting while the lambda yields null, here first for playback and then for a
        // gallery of three pages.
        await(() -> audio.isPlaying() ? true : null);
        ViewPager gallery = (ViewPager) audio.findViewById(R.id.stop_audio_viewpager);
        await(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3 ? true : null);
        assertEquals("Red\nFrom the start\nSample museum", caption(audio));
        // On the first page the left arrow is disabled, while the right arrow and the page
        // indicator are shown.
        assertFalse(audio.findViewById(R.id.stop_audio_arrow_letf).isEnabled());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.stop_audio_arrow_right).getVisibility());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.stop_audio_indicator).getVisibility());
        assertEquals("00:10", ((TextView) audio.findViewById(R.id.mediacontroller_time_total)).getText().toString());

        // The play/pause button toggles playback: one press pauses and a second resumes.
        audio.findViewById(R.id.mediacontroller_play_pause).performClick();
        assertFalse(audio.isPlaying());
        audio.findViewById(R.id.mediacontroller_play_pause).performClick();
        assertTrue(audio.isPlaying());

        // The enclosing MediaController is found by walking up the parent chain from its
        // play/pause button.
        View controller = audio.findViewById(R.id.mediacontroller_play_pause);
        while (!(controller instanceof MediaController)) controller = (View) controller.getParent();
        boolean shown = ((MediaController) controller).isShowing();
        // A tap on the root layout flips the controller's visibility, whichever state it started
        // in.
        audio.findViewById(R.id.stop_audio_root_layout).performClick();
        assertEquals(!shown, ((MediaController) controller).isShowing());

        // In the default configuration the description button starts the HTML stop for this stop's
        // id.
        audio.findViewById(R.id.mediacontroller_description).performClick();
        Intent description = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StopHTMLActivity.class.getName(), description.getComponent().getClassName());
        assertEquals("m-stop-audio", description.getStringExtra("stop"));

        // the user drags the seek bar to 25 % (2500 ms): the gallery moves to the image of second 2
        SeekBar seekBar = (SeekBar) audio.findViewById(R.id.mediacontroller_seekbar);
        // The seek bar's progress runs to 1000, so 250 with fromUser true maps to 250 / 1000 ×
        // 10000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 250, true);
        // One idle millisecond lets the seek take effect before the position is read.
        idle(1);
        assertTrue(audio.getCurrentPosition() >= 2500);
        // Page 2 is the last of the three pages, so the caption is Blue, the left arrow is enabled
        // and the right one is not.
        await(() -> gallery.getCurrentItem() == 2 ? true : null);
        assertEquals("Blue", caption(audio));
        assertTrue(audio.findViewById(R.id.stop_audio_arrow_letf).isEnabled());
        assertFalse(audio.findViewById(R.id.stop_audio_arrow_right).isEnabled());
    }

    @Test
    public void audioGalleryLeavesOtherTasksTheirTurn() throws Exception {
        StopAudioActivity audio = open("Three colours", StopAudioActivity.class);
        await(() -> audio.isPlaying() ? true : null);
        final boolean[] ran = {false};
        // execute() queues the task on AsyncTask's default serial executor, so it runs only if the
        // gallery's own background work lets go of that executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                ran[0] = true;
                return null;
            }
        }.execute();
        await(() -> ran[0] ? true : null);
    }

    @Test
    @Config(qualifiers = "mcc905")
    public void playerBuildShowsTheDescriptionInTheAudioScreenAndLeavesAtTheEnd() throws Exception {
        StopAudioActivity audio = open("Three colours", StopAudioActivity.class);
        await(() -> audio.isPlaying() ? true : null);
        View page = audio.findViewById(R.id.stop_audio_webview_description);
        // Under this configuration the description toggles a web view inside the audio screen and
        // starts no activity.
        audio.findViewById(R.id.mediacontroller_description).performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(null, shadowOf(audio).getNextStartedActivity());
        audio.findViewById(R.id.mediacontroller_description).performClick();
        assertEquals(View.INVISIBLE, page.getVisibility());

        // Idling through the whole 10 s of media plays it to the end, after which the screen
        // finishes itself.
        idle(10000);
        assertTrue(audio.isFinishing());
    }

    @Test
    public void synchronisedAudioJoinsTheShowAtItsPosition() throws Exception {
        // For this test, SNTP requests go to the sample server's port.
        System.setProperty("sntp.port", "" + sample.server.getPort());
        MenuActivity menu = sample.open("tours/media.xml", MEDIA_TOUR_ID);
        // the stop's show URL names the sample server's port
        Field value = Property.class.getDeclaredField("property");
        value.setAccessible(true);
        for (Property property : TourMLManager.getInstance().getStopById(sample.tour, "m-stop-synchro").getPropertySet().getList()) {
            value.set(property, property.getProperty().replace("127.0.0.1:8080", "127.0.0.1:" + sample.server.getPort()));
        }
        // Requesting /synchro/302 starts the show on the server, and reading one byte waits for
        // the reply, so showStart is taken after the start.
        try (InputStream started = new URL("http://127.0.0.1:" + sample.server.getPort() + "/synchro/302").openStream()) {
            started.read(); // the show starts
        }
        long showStart = System.currentTimeMillis();
        // After the 500 ms sleep the show is at least that far in; before and after bound the
        // elapsed time on either side of the click.
        Thread.sleep(500);
        long before = System.currentTimeMillis() - showStart;
        StopAudioActivity live = click(menu, "Live show", StopAudioActivity.class);
        // Waits for the newest created player to be playing and returns it.
        MediaPlayer player = await(() -> players.isEmpty() || !players.get(players.size() - 1).isPlaying() ? null : players.get(players.size() - 1));
        long after = System.currentTimeMillis() - showStart;
        // the looper's clock, which the player's position follows, may run up to one idle step ahead
        assertTrue(player.getCurrentPosition() + " ms into a show started " + before + " to " + after + " ms ago",
                player.getCurrentPosition() >= before - 50 && player.getCurrentPosition() <= after + 300);
        assertFalse(live.isPlaying()); // the stop's own player stays unused
    }

    @Test
    public void videoStopPlaysItsFileWithSubtitles() throws Exception {
        StopVideoActivity video = open("Test pattern", StopVideoActivity.class);
        createSurface(video);
        await(() -> video.isPlaying() ? true : null);
        TextView subtitles = (TextView) video.findViewById(R.id.stop_video_subtitles);
        await(() -> "".equals(subtitles.getText().toString()) ? true : null); // parsed
        idle(1500);
        assertEquals("Welcome to the museum.", subtitles.getText().toString());
        assertEquals(View.VISIBLE, subtitles.getVisibility());

        video.findViewById(R.id.mediacontroller_description).performClick();
        assertEquals(StopHTMLActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void videoKeepsOnePlayerAndStopsInTheBackground() throws Exception {
        MenuActivity menu = sample.open("tours/media.xml", MEDIA_TOUR_ID);
        // Repeating the first asset ref gives the video stop two video assets at once.
        List<AssetRef> refs = TourMLManager.getInstance().getStopById(sample.tour, "m-stop-video").getAssetRefList();
        refs.add(refs.get(0)); // two video assets ready at once
        StopVideoActivity video = click(menu, "Test pattern", StopVideoActivity.class);
        createSurface(video);
        await(() -> video.isPlaying() ? true : null);
        // Two players were created and the first is in the END state, leaving only the second in
        // use.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Pausing the screen, as pressing home does, must stop playback.
        screen.pause(); // home
        assertFalse(video.isPlaying());
    }

    @Test
    public void youtubeStopWithoutItsUrlLoadsNothing() throws Exception {
        MenuActivity menu = sample.open("tours/media.xml", MEDIA_TOUR_ID);
        // Renaming the youtube_url property to video through its private field leaves the stop
        // with no property of that name.
        Field name = Property.class.getDeclaredField("name");
        name.setAccessible(true);
        for (Property property : TourMLManager.getInstance().getStopById(sample.tour, "m-stop-youtube").getPropertySet().getList()) {
            if (property.getName().equals("youtube_url")) name.set(property, "video");
        }
        StopYoutubeActivity youtube = click(menu, "Colour bars", StopYoutubeActivity.class);
        // The YouTube fragment's view is a TextView holding the loaded video id, which stays empty
        // when nothing was loaded.
        TextView player = (TextView) youtube.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment).getView();
        assertEquals("", player.getText().toString());
    }

    @Test
    public void videoStartedBySynchronisedTriggerJoinsAtItsTimecode() throws Exception {
        sample.open("tours/media.xml", MEDIA_TOUR_ID);
        // The trigger asks for timecode 4000 ms with a timestamp 1 s in the past, so the video is
        // expected at 4000 + 1000 = 5000 ms or later.
        Intent trigger = new Intent(RuntimeEnvironment.getApplication(), StopVideoActivity.class) // as triggerInfrared starts it
                .putExtra("stop", "m-stop-video").putExtra("timecode", 4000).putExtra("timestamp", System.currentTimeMillis() - 1000);
        // The screen is kept in screen so that the @After hook destroys it.
        screen = Robolectric.buildActivity(StopVideoActivity.class, trigger).setup();
        StopVideoActivity video = (StopVideoActivity) screen.get();
        createSurface(video);
        await(() -> video.isPlaying() ? true : null);
        idle(1);
        assertTrue(video.getCurrentPosition() + " ms", video.getCurrentPosition() >= 5000);
    }

    @Test
    public void videoStopWithoutLocalFileStreamsItsYoutubeVideo() throws Exception {
        // Video-info lookups go to the sample server, and the stop has no local file, so the
        // player's data source must be the server's mp4 URL for the video id.
        System.setProperty("youtube.info.base_url", "http://127.0.0.1:" + sample.server.getPort());
        StopVideoActivity video = open("Colour bars (stream)", StopVideoActivity.class);
        createSurface(video);
        await(() -> video.isPlaying() ? true : null);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:" + sample.server.getPort() + "/youtube/Yt0Sample01.mp4"),
                shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void youtubeStopLoadsItsVideoId() throws Exception {
        StopYoutubeActivity youtube = open("Colour bars", StopYoutubeActivity.class);
        TextView player = (TextView) youtube.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment).getView();
        assertEquals("Yt0Sample01", player.getText().toString());
    }

    /**
     * The tour id the media sample is opened with.
     */
    private static final String MEDIA_TOUR_ID = "22222222-bbbb-4bbb-8bbb-0000000000e1";

    private <T extends Activity> T open(String title, Class<T> type) throws Exception {
        return click(sample.open("tours/media.xml", MEDIA_TOUR_ID), title, type);
    }

    /** Clicks the row of the menu's list showing this title and builds the stop screen the menu starts. */
    private <T extends Activity> T click(MenuActivity menu, String title, Class<T> type) throws Exception {
        ListView list = (ListView) menu.findViewById(R.id.list_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter, with no recycled view, only to read its
            // title; the click then goes to that list position.
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_text);
            if (title.equals(text.getText().toString())) {
                shadowOf(list).performItemClick(i);
                // SampleTour.next() builds the activity the menu started; it is kept in screen for
                // the @After hook, and the 100 ms idle lets it load.
                screen = SampleTour.next();
                idle(100);
                return type.cast(screen.get());
            }
        }
        // The test fails if no row has exactly this title.
        throw new AssertionError("no row " + title);
    }

    private static String caption(StopAudioActivity audio) {
        return ((TextView) audio.findViewById(R.id.stop_audio_textview)).getText().toString();
    }

    /** The window's surface appears, as the system creates it. */
    private static void createSurface(StopVideoActivity video) {
        // Each callback registered on the surface's holder is told that the surface was created,
        // before the tests wait for playback.
        SurfaceView surface = (SurfaceView) video.findViewById(R.id.stop_video_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }
}

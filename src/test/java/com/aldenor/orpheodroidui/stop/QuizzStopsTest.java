/*
 * Tests the text quiz, the image quiz and the answer screen. touch sends a press and returns the
 * colour of the layer put over the answer: red for wrong, green for right. idle(1300) lets that
 * layer's 1.3 s pass. The answer screen starts only after every right answer is touched. Later
 * tests change the loaded tour in memory through stop, empty or delete saved source files, or
 * queue assets on the DownloadManager singleton in PROGRESSIVE mode. Those last tests cancel the
 * task and restore COMPLETE in finally, so the singleton's state does not carry over. start builds
 * a screen directly with the tour and stop extras.
 */
package com.aldenor.orpheodroidui.stop;

import static com.aldenor.orpheodroidui.SampleTour.await;
import static com.aldenor.orpheodroidui.SampleTour.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.AssetPriority;
import com.aldenor.orpheodroidcontroller.download.bg.DLState;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadProcessType;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzAnswerActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzImagesActivity;
import com.aldenor.orpheodroidui.stop.quizz.StopQuizzTextsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

/** The text quiz, the image quiz and the answer screen they open once every right answer is touched. */
@RunWith(RobolectricTestRunner.class)
public class QuizzStopsTest {
    /**
     * The SampleTour rule prepares the sample tour for each test. JUnit needs the field to be
     * public.
     */
    @Rule
    public SampleTour sample = new SampleTour();

    @Before
    public void audioLastsOneSecond() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void textQuizMarksAWrongThenTheRightAnswerAndShowsTheAnswerScreen() throws Exception {
        StopQuizzTextsActivity quizz = OtherStops.open(sample, "Text quiz");
        TextView question = (TextView) quizz.findViewById(R.id.stop_quizz_texts_question);
        // The question text can be set after setup returns, so the test polls until it is
        // non-empty.
        await(() -> question.getText().length() > 0 ? question : null);
        assertEquals("Which colour is the sky?", question.getText().toString());
        ImageView image = (ImageView) quizz.findViewById(R.id.stop_quizz_texts_question_image);
        await(() -> image.getDrawable());
        TextView red = (TextView) quizz.findViewById(R.id.stop_quizz_texts_text1), blue = (TextView) quizz.findViewById(R.id.stop_quizz_texts_text2);
        assertEquals("Red", red.getText().toString());
        assertEquals("Blue", blue.getText().toString());
        // The fourth answer slot of this two-answer quiz carries no tag. Filled answers do carry
        // one: Blue's tag is "2" in the bare case below.
        assertNull(quizz.findViewById(R.id.stop_quizz_texts_text4).getTag());

        assertEquals(-65536, touch(red)); // wrong: red over the answer for 1.3 s
        idle(1300);
        assertEquals(-16711936, touch(blue)); // right: green, then the answer screen
        // Right after the correct touch nothing has started yet. The answer screen waits until the
        // layer's time has passed.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        idle(1300);
        assertTrue(quizz.isFinishing());
        StopQuizzAnswerActivity answer = (StopQuizzAnswerActivity) SampleTour.next().get();
        assertEquals("Well done!", text(answer, R.id.stop_quizz_answer_message));
        assertEquals("The sky is blue by day.", text(answer, R.id.stop_quizz_answer_text));
        // The answer message background is checked as an ARGB int.
        assertEquals(-16744448, ((ColorDrawable) answer.findViewById(R.id.stop_quizz_answer_message).getBackground()).getColor());
        ImageView answerImage = (ImageView) answer.findViewById(R.id.stop_quizz_answer_image);
        await(() -> answerImage.getDrawable());
        // pgA, the answer screen's progress bar, is gone once the answer image is set.
        assertEquals(View.GONE, answer.findViewById(R.id.pgA).getVisibility());
    }

    @Test
    public void imageQuizWaitsForEveryRightImage() throws Exception {
        StopQuizzImagesActivity quizz = OtherStops.open(sample, "Image quiz");
        int[] ids = {R.id.stop_quizz_images_image1, R.id.stop_quizz_images_image2, R.id.stop_quizz_images_image3, R.id.stop_quizz_images_image4};
        for (int id : ids) {
            await(() -> ((ImageView) quizz.findViewById(id)).getDrawable());
        }
        assertEquals("Which two squares are darkest?", text(quizz, R.id.stop_quizz_images_question));

        // Image 4 is wrong, and images 1 and 2 are the two right ones. The quiz finishes only
        // after both right ones are touched.
        assertEquals(-65536, touch(quizz.findViewById(ids[3])));
        idle(1300);
        assertEquals(-16711936, touch(quizz.findViewById(ids[0])));
        idle(1300);
        assertFalse(quizz.isFinishing()); // the second right image is still to find
        assertEquals(-16711936, touch(quizz.findViewById(ids[1])));
        idle(1300);
        assertTrue(quizz.isFinishing());
        Activity answer = SampleTour.next().get();
        assertEquals("Right!", text(answer, R.id.stop_quizz_answer_message));
    }

    /** Without question or answer audio the screens show the question and fetch their images at once; without any asset the answers show. */
    @Test
    public void quizzesWithoutAudioShowTheirQuestionImagesAndAnswers() throws Exception {
        OtherStops.open(sample, "Text quiz");
        // Drops every asset reference whose usage ends in "_audio" from the stops held by
        // TourMLManager. Screens started afterwards read the changed stops.
        stop("s-quizz-texts").getAssetRefList().removeIf(ref -> ref.getUsage().endsWith("_audio"));
        stop("s-quizz-images").getAssetRefList().removeIf(ref -> ref.getUsage().endsWith("_audio"));
        Activity texts = start(StopQuizzTextsActivity.class, "s-quizz-texts").get();
        assertEquals("Which colour is the sky?", text(texts, R.id.stop_quizz_texts_question));
        await(() -> ((ImageView) texts.findViewById(R.id.stop_quizz_texts_question_image)).getDrawable());
        // pgTI, the text quiz's progress bar, is gone once the question image is set.
        assertEquals(View.GONE, texts.findViewById(R.id.pgTI).getVisibility());
        Activity images = start(StopQuizzImagesActivity.class, "s-quizz-images").get();
        assertEquals("Which two squares are darkest?", text(images, R.id.stop_quizz_images_question));
        for (int id : IMAGES) {
            await(() -> ((ImageView) images.findViewById(id)).getDrawable());
        }
        Activity answer = start(StopQuizzAnswerActivity.class, "s-quizz-texts").get();
        await(() -> ((ImageView) answer.findViewById(R.id.stop_quizz_answer_image)).getDrawable());

        stop("s-quizz-texts").setAssetRefList(null); // no assets at all: the answers still show
        Activity bare = start(StopQuizzTextsActivity.class, "s-quizz-texts").get();
        assertEquals("Which colour is the sky?", text(bare, R.id.stop_quizz_texts_question));
        assertEquals("Blue", text(bare, R.id.stop_quizz_texts_text2));
        // With no assets, the answers still get their text and their tags.
        assertEquals("2", bare.findViewById(R.id.stop_quizz_texts_text2).getTag());
    }

    /** A source record read back as null leaves its image out; the other images and the answer text still show. */
    @Test
    public void anEmptySourceRecordLeavesOnlyItsImageOut() throws Exception {
        OtherStops.open(sample, "Text quiz");
        // Empty files under the saved source names replace the first image's source and the answer
        // image's source.
        for (String name : new String[] {"s_quizz_1.png", "s_quizz_answer.png"}) {
            new FileWriter(new File(sources(), name)).close(); // read back as a null source
        }
        Activity images = start(StopQuizzImagesActivity.class, "s-quizz-images").get();
        // Starts at 1 to skip the first image, whose source was emptied.
        for (int i = 1; i < 4; i++) {
            int id = IMAGES[i];
            await(() -> ((ImageView) images.findViewById(id)).getDrawable());
        }
        // The first image view still has a drawable, but its bitmap is null.
        assertNull(((BitmapDrawable) ((ImageView) images.findViewById(IMAGES[0])).getDrawable()).getBitmap());
        Activity answer = start(StopQuizzAnswerActivity.class, "s-quizz-texts").get();
        // Without an answer image source, the answer image view is hidden while the message still
        // shows.
        assertEquals(View.GONE, answer.findViewById(R.id.stop_quizz_answer_image).getVisibility());
        assertEquals("Well done!", text(answer, R.id.stop_quizz_answer_message));
    }

    /** Images that finish downloading before the screen's looper runs each reach their own view. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagesDownloadedTogetherEachReachTheirOwnView() throws Exception {
        // NATIVE graphics mode makes decoded bitmaps hold real pixels, which the pixel comparison
        // further down needs.
        OtherStops.open(sample, "Text quiz");
        DownloadManager manager = DownloadManager.getInstance();
        // PROGRESSIVE mode lets queued assets download one by one while screens are open. finally
        // cancels the task and restores COMPLETE for the other tests.
        manager.setDownloadProcessType(DownloadProcessType.PROGRESSIVE);
        try {
            // The proposition images lose their saved files and are queued again, so they must
            // arrive by download.
            queueUnsaved("s-quizz-images", "quizz_proposition_image_");
            Activity images = start(StopQuizzImagesActivity.class, "s-quizz-images").get();
            // All four images finish downloading before the screen's looper runs. Each must still
            // land in its own view.
            downloadedBeforeTheScreenRuns();
            for (int id : IMAGES) {
                assertNotNull(((ImageView) images.findViewById(id)).getDrawable());
            }
            // queued in this order, so the text quiz's answer image lands after its question image
            queueUnsaved("s-quizz-texts", "_image");
            // The text quiz's question and answer images are queued together. The question view
            // must end up with the question image.
            Activity texts = start(StopQuizzTextsActivity.class, "s-quizz-texts").get();
            downloadedBeforeTheScreenRuns();
            ImageView question = (ImageView) texts.findViewById(R.id.stop_quizz_texts_question_image);
            // Pixel (0, 0) of the question view's bitmap must match the question image read from
            // the stub content, not the answer image that lands after it.
            assertEquals(BitmapFactory.decodeFile("stubs/content/media/s_quizz_question.png").getPixel(0, 0),
                    ((BitmapDrawable) question.getDrawable()).getBitmap().getPixel(0, 0));
        } finally {
            manager.cancelDownloadAssetTask();
            manager.setDownloadProcessType(DownloadProcessType.COMPLETE);
        }
    }

    /** Audio that finishes downloading after the screen is gone starts no player. */
    @Test
    public void audioArrivingAfterTheScreenIsGoneIsNotPlayed() throws Exception {
        OtherStops.open(sample, "Text quiz");
        DownloadManager manager = DownloadManager.getInstance();
        manager.setDownloadProcessType(DownloadProcessType.PROGRESSIVE);
        // A one-element array so the create listener lambda can count.
        final int[] players = {0};
        // Counts every MediaPlayer created from here to the assertion.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        try {
            // The same check runs for the answer screen first, then for the text quiz.
            for (Class<? extends Activity> type : Arrays.asList(StopQuizzAnswerActivity.class, StopQuizzTextsActivity.class)) {
                queueUnsaved("s-quizz-texts", "quizz_answer_audio"); // the beep, also the question audio
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("stop", "s-quizz-texts");
                // create then destroy leaves the screen before the queued audio has arrived.
                Robolectric.buildActivity(type, intent).create().destroy(); // left while the audio downloads
                downloadedBeforeTheScreenRuns();
            }
            // Neither destroyed screen created a player when its audio arrived.
            assertEquals(0, players[0]);
        } finally {
            manager.cancelDownloadAssetTask();
            manager.setDownloadProcessType(DownloadProcessType.COMPLETE);
        }
    }

    /**
     * The four image views of the image quiz, in order.
     */
    private static final int[] IMAGES = {R.id.stop_quizz_images_image1, R.id.stop_quizz_images_image2, R.id.stop_quizz_images_image3, R.id.stop_quizz_images_image4};

    /**
     * Looks the stop up in the tour that TourMLManager holds, so changes made to it are seen by
     * screens started later in the same test.
     */
    private Stop stop(String id) {
        return TourMLManager.getInstance().getStopById(sample.tour, id);
    }

    /**
     * setup takes the screen through create, start and resume before it is returned.
     */
    private static <T extends Activity> ActivityController<T> start(Class<T> type, String stop) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("tour", OtherStops.ID).putExtra("stop", stop);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The folder of saved source files under external files, database/sources.
     */
    private static File sources() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "database/sources");
    }

    /** Forgets the saved sources of the stop's assets whose usage holds usage, and queues them as a tour download does. */
    private void queueUnsaved(String stopId, String usage) {
        for (AssetRef ref : stop(stopId).getAssetRefList()) {
            if (ref.getUsage().contains(usage)) {
                Asset asset = DownloadManager.getInstance().searchTourAssetById(sample.tour, ref.getId());
                // The saved file name is the last path segment of the first source's URI: a URI
                // ending in /s_quizz_1.png gives s_quizz_1.png.
                String uri = asset.getSourceList().get(0).getUri();
                new File(sources(), uri.substring(uri.lastIndexOf('/') + 1)).delete();
                // Queued as REQUIRED for this tour, with its asset ref set and marked as waiting,
                // so the download manager picks it up.
                DownloadAsset queued = new DownloadAsset(0, asset, AssetPriority.REQUIRED, sample.tour.getId());
                queued.setAssetRef(ref);
                queued.setDlState(DLState.WAITING_IN_QUEUE);
                DownloadManager.getInstance().getPriorityAssets().add(queued);
            }
        }
    }

    /** Waits, without running the main looper, until the queued downloads are done, then runs what they posted. */
    private static void downloadedBeforeTheScreenRuns() throws Exception {
        // Polls every 20 ms, with a 20 s limit, for the priority queue to empty. At the limit it
        // goes on anyway, and the assertions that follow report the failure.
        long end = System.currentTimeMillis() + 20000;
        while (!DownloadManager.getInstance().getPriorityAssets().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // An empty queue can come before the download callbacks are posted. The extra wait lets
        // them post, and idle(50) then runs them on the main looper.
        Thread.sleep(200);
        idle(50);
    }

    /**
     * Reads the text of the TextView with the given id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Touches the answer and returns the colour of the layer it puts over it. */
    private static int touch(View answer) {
        // A single ACTION_DOWN at (10, 10) is the touch the quiz screens react to.
        long now = SystemClock.uptimeMillis();
        answer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ViewGroup parent = (ViewGroup) answer.getParent();
        // The layer is added as the parent's last child. Its ColorDrawable gives the returned
        // colour.
        return ((ColorDrawable) parent.getChildAt(parent.getChildCount() - 1).getBackground()).getColor();
    }
}

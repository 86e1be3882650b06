/*
 * Drives the singleton DownloadManager against a ContentServer that serves the sample content on a
 * free local port, and checks what each DownloadProcessType fetches and reports. Setup starts the
 * server, points ServerManager at it, saves the sample content's base URI as the server URI, and
 * resets the singleton so that each test starts with a new manager. A test sets the process type,
 * then calls downloadTourAssets and/or downloadStopAssets with an Events handler. The handler
 * records every callback in order, and the test polls it through Samples.await, which also runs
 * the main looper.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import contentserver.ContentServer;

/**
 * The priority download manager on the sample tour, driven as the stop screens drive it
 * (downloadStopAssets when a stop opens), against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /**
     * The three asset ids of stop t1-stop-audio, in the order the COMPLETE test expects them to be
     * reported.
     */
    private static final List<String> AUDIO_STOP_ASSETS = Arrays.asList("t1-asset-audio", "t1-asset-audio-image", "t1-asset-audio-thumb");

    private final Context context = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private IDataPersistence persistence;
    private DownloadManager manager;
    private Tour tour;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reads back.
        server = new ContentServer(Samples.CONTENT, 0);
        server.start();
        Samples.checkServer("http://127.0.0.1:" + server.getPort() + "/");
        persistence = new DataFilesPersistence(context);
        // The saved URI is the base named in the sample content, so every isSourceSaved check
        // below builds its URI from Samples.SERVER_URI.
        persistence.saveServerURI(Samples.SERVER_URI);
        // Must come before getInstance. Without it, the priority queue, tasks and process type of
        // an earlier test would carry over.
        Samples.reset(DownloadManager.class);
        manager = DownloadManager.getInstance();
        tour = Samples.tour1();
    }

    @After
    public void stopServer() {
        // Cancels any task still queued or running before the server it reads from goes away.
        manager.cancelDownloadAssetTask();
        server.stop();
    }

    @Test
    public void completeProcessFetchesTheWholeTourThenOpensStopsAtOnce() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.COMPLETE);
        Events tourEvents = new Events();
        manager.downloadTourAssets(context, tour, persistence, tourEvents);
        // Waits until the whole tour is done; only then are the saved sources and the unzipped 360
        // page checked.
        tourEvents.await("all");
        assertAllSourcesSaved();
        assertTrue(new File(manager.getPathDownloadZips(context) + "t1_360/360.html").isFile());

        Events stopEvents = new Events();
        // No await follows this call: the events are read at once. The stop's three assets and
        // "all" must therefore be reported by the time downloadStopAssets returns, because the
        // tour is already fully downloaded.
        manager.downloadStopAssets(context, tour, Samples.stop(tour, "t1-stop-audio"), persistence, stopEvents);
        assertEquals(AUDIO_STOP_ASSETS, stopEvents.list.subList(0, 3));
        assertEquals("all", stopEvents.list.get(3));
        for (DownloadAsset asset : stopEvents.assets) {
            assertEquals(100, asset.getProgress());
            assertEquals("t1-stop-audio", asset.getParentID());
        }
    }

    @Test
    public void progressiveProcessFetchesTheOpenedStopFirst() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.PROGRESSIVE);
        Events tourEvents = new Events();
        // The tour download starts first, and opening the stop right after must take precedence
        // over it.
        manager.downloadTourAssets(context, tour, persistence, tourEvents);
        Events stopEvents = new Events();
        manager.downloadStopAssets(context, tour, Samples.stop(tour, "t1-stop-audio"), persistence, stopEvents);

        stopEvents.await("all");
        // Compared as sets, because in this mode the three stop assets may arrive in any order.
        assertEquals(new HashSet<String>(AUDIO_STOP_ASSETS), new HashSet<String>(stopEvents.list.subList(0, 3)));
        // The running tour task is cancelled, reported as "cancel", to make room for the stop.
        assertTrue(tourEvents.list.contains("cancel"));
        // the rest of the tour follows
        Samples.await(() -> manager.getPriorityAssets().isEmpty());
        assertAllSourcesSaved();
    }

    @Test
    public void specificProcessFetchesOnlyTheOpenedStop() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.SPECIFIC);
        Events stopEvents = new Events();
        manager.downloadStopAssets(context, tour, Samples.stop(tour, "t1-stop-audio"), persistence, stopEvents);
        stopEvents.await("all");

        for (String id : AUDIO_STOP_ASSETS) {
            assertTrue(id, stopEvents.list.contains(id));
            for (Source source : manager.searchTourAssetById(tour, id).getSourceList()) {
                assertTrue(source.getUri(), persistence.isSourceSaved(source.getUri()));
            }
        }
        // A slide of another stop shows that nothing outside the opened stop was fetched.
        assertFalse(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_slide_1.png"));
    }

    @Test
    public void specificProcessOnATourFetchesItsRequiredAssetOnceAndEnds() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.SPECIFIC);
        Events events = new Events();
        manager.downloadTourAssets(context, tour, persistence, events);
        events.await("all");
        // Waits for the first task to reach FINISHED, so that no late event can change the list
        // compared next.
        Samples.await(() -> manager.getDownloadAssetsTasks().get(0).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(Arrays.asList("t1-asset-tab-qrcode", "all"), events.list);
        assertFalse(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_slide_1.png"));
    }

    @Test
    public void failedSourcesAreDroppedAndReportedWhileTheOthersAreStored() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.COMPLETE);
        manager.searchTourAssetById(tour, "t1-asset-audio").getSourceList().get(0).setUri(Samples.SERVER_URI + "media/missing.wav");
        // a file on disk longer than the one served
        new File(manager.getPathDownloadAssets(context)).mkdirs();
        // A 2000-byte file stands where t1_360.zip will be written. The mkdirs above is needed
        // because the assets directory may not exist before the first download.
        Files.write(new File(manager.getPathDownloadAssets(context) + "t1_360.zip").toPath(), new byte[2000]);
        Events events = new Events();
        manager.downloadTourAssets(context, tour, persistence, events);
        events.await("failure");
        // A failure is reported, yet "all" still arrives. Both broken sources stay unsaved, while
        // the others are stored.
        assertTrue(events.list.contains("all"));
        assertFalse(persistence.isSourceSaved(Samples.SERVER_URI + "media/missing.wav"));
        assertFalse(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_360.zip"));
        assertTrue(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_slide_2.png"));
        // The queue ends up empty even though two sources failed.
        assertTrue(manager.getPriorityAssets().isEmpty());
    }

    @Test
    public void specificProcessCountsAFilePresentOnDiskAsDownloaded() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.SPECIFIC);
        new File(manager.getPathDownloadAssets(context)).mkdirs();
        // Pre-copies the served image under its download name, so that one source is already on
        // disk with the right bytes.
        Files.copy(new File(Samples.CONTENT, "media/t1_audio_image.png").toPath(), new File(manager.getPathDownloadAssets(context) + "t1_audio_image.png").toPath());
        Events events = new Events();
        manager.downloadStopAssets(context, tour, Samples.stop(tour, "t1-stop-audio"), persistence, events);
        events.await("all");
        // Each of the three assets is reported, and each is marked DOWNLOADED, including the one
        // whose file was already present.
        assertEquals(3, events.assets.size());
        for (DownloadAsset asset : events.assets) {
            assertEquals(DLState.DOWNLOADED, asset.getDlState());
        }
    }

    @Test
    public void specificProcessCountsAnAssetOfTwoSourcesOnce() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.SPECIFIC);
        Source slide = manager.searchTourAssetById(tour, "t1-asset-slide-1").getSourceList().get(0);
        // Prepends a slide source, so the audio asset now holds two sources, and both must be
        // stored.
        manager.searchTourAssetById(tour, "t1-asset-audio").getSourceList().add(0, slide);
        Events events = new Events();
        manager.downloadStopAssets(context, tour, Samples.stop(tour, "t1-stop-audio"), persistence, events);
        events.await("all");
        assertTrue(persistence.isSourceSaved(slide.getUri()));
        assertTrue(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_audio_tone.wav"));
    }

    @Test
    public void progressiveProcessOpensStopsWithoutAssetsOrWithUnknownRefs() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.PROGRESSIVE);
        Events events = new Events();
        manager.downloadStopAssets(context, tour, Samples.stop(tour, "t1-stop-html"), persistence, events);
        // Removes an asset the audio stop refers to, so that stop now names an id the tour lacks.
        tour.getAssetList().remove(manager.searchTourAssetById(tour, "t1-asset-audio-image"));
        manager.downloadStopAssets(context, tour, Samples.stop(tour, "t1-stop-audio"), persistence, events);
        // Both calls report only "all", with no asset id and no wait in between.
        assertEquals(Arrays.asList("all", "all"), events.list);
    }

    /** A cancelled task leaves an already downloaded asset queued, unreported, for the task that replaced it. */
    @Test
    public void cancelledTaskLeavesADownloadedAssetQueued() {
        // Builds an asset already in the DOWNLOADED state and puts it in the manager's shared
        // queue.
        DownloadAsset downloaded = new DownloadAsset(0, manager.searchTourAssetById(tour, "t1-asset-audio"), AssetPriority.REQUIRED, tour.getId());
        downloaded.setDlState(DLState.DOWNLOADED);
        manager.getPriorityAssets().add(downloaded);
        ThreadControl control = new ThreadControl();
        // Cancels before the task runs, so doInBackground, called directly on the test thread,
        // starts out cancelled.
        control.cancel();
        Events events = new Events();
        new DownloadAssetsTask(tour.getId(), manager.getPathDownloadAssets(context), manager.getPathDownloadZips(context),
                manager.getPriorityAssets(), control, persistence, events).doInBackground();
        // The asset stays queued and the handler hears nothing.
        assertTrue(manager.getPriorityAssets().contains(downloaded));
        assertTrue(events.list.isEmpty());
    }

    private void assertAllSourcesSaved() {
        for (Asset asset : tour.getAssetList()) {
            if (asset.getSourceList() == null) continue;
            for (Source source : asset.getSourceList()) {
                assertTrue(source.getUri(), persistence.isSourceSaved(source.getUri()));
                // The file name is the last path segment of the URI; for example,
                // ".../media/t1_slide_1.png" gives "t1_slide_1.png". That name is looked up in the
                // assets directory.
                String name = source.getUri().substring(source.getUri().lastIndexOf('/') + 1);
                // The stored file's length must equal the size the tour declares for the source.
                assertEquals(name, source.getFilesize(), new File(manager.getPathDownloadAssets(context) + name).length());
            }
        }
    }

    /** What the handler heard, in order (asset ids, "all", "cancel", "failure"); called from the download thread too. */
    static class Events extends DownloadAssetHandler {
        /**
         * Copy-on-write lists, because the download thread appends while the test thread polls
         * them.
         */
        final List<String> list = new CopyOnWriteArrayList<String>();
        final List<DownloadAsset> assets = new CopyOnWriteArrayList<DownloadAsset>();

        @Override public void onDownloadedAsset(DownloadAsset asset) { assets.add(asset); list.add(asset.getAsset().getId()); }
        @Override public void onDownloadedAllAssets() { list.add("all"); }
        @Override public void onCancelDownload() { list.add("cancel"); }
        @Override public void onFailureDownload(Throwable throwable) { list.add("failure"); }

        /**
         * Polls for up to 15 seconds, failing with "timed out" if the event never comes.
         */
        void await(String event) throws Exception {
            Samples.await(() -> list.contains(event));
        }
    }
}

package com.aldenor.orpheodroidcontroller.download.tourml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidcontroller.persistence.sharedpref.DataSharedPrefPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Content;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;

/**
 * Asset and tour-set downloads against the content-server stand-in. The persisted server URI is the one the sample content names;
 * the checked server is the stand-in on a free port, so every download goes through the app's URI swap.
 */
@RunWith(RobolectricTestRunner.class)
public class DataDownloadTourMLTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One instance serves every call of a test, including the pause, resume and stop calls keyed
     * by tour id.
     */
    private final DataDownloadTourML download = new DataDownloadTourML();
    private ContentServer server;
    private String base;
    private IDataPersistence persistence;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, which then forms base.
        server = new ContentServer(Samples.CONTENT, 0);
        server.start();
        base = "http://127.0.0.1:" + server.getPort() + "/";
        Samples.checkServer(base);
        persistence = new DataFilesPersistence(context);
        // Saving the sample base makes tour and source URIs under Samples.SERVER_URI go through
        // the swap to the checked server.
        persistence.saveServerURI(Samples.SERVER_URI);
    }

    @After
    public void stopServer() {
        download.stopDownloadAssetsTasks(); // frees a worker still paused by a failed test
        server.stop();
    }

    @Test
    public void applicationThenTourAndItsAssetsAreStored() throws Exception {
        Events events = new Events();
        download.downloadApplication(context, base + "app/" + Samples.APPLICATION_ID, persistence, events);
        events.await("application");
        assertTrue(persistence.isApplicationSaved(Samples.APPLICATION_ID));

        download.downloadTour(context, Samples.SERVER_URI + "tours/tour1.xml", persistence, events);
        events.await("tour");
        // Downloads the assets of the tour as stored, not as parsed from the sample file.
        download.downloadAssetsTour(context, storedTour(Samples.TOUR1_ID), persistence, events);
        events.await("assets");

        String assets = download.getPathDownloadAssets(context);
        for (Source source : sources(Samples.tour1())) {
            String name = source.getUri().substring(source.getUri().lastIndexOf('/') + 1);
            assertTrue(source.getUri(), persistence.isSourceSaved(source.getUri()));
            assertEquals(name, source.getFilesize(), new File(assets + name).length());
        }
        assertTrue(new File(download.getPathDownloadZips(context) + "t1_360/360.html").isFile());
        // 16044 + 4 x 136 + 95 + 263 bytes, and 100 counted for the web image that has no size
        assertEquals(Arrays.asList(100, 16, 16), Arrays.asList(events.progress));

        // the stored web stop shows its image from the downloaded file
        String html = ((Content) asset(storedTour(Samples.TOUR1_ID), "t1-asset-web").getContentList().get(0)).getData();
        assertTrue(html, html.contains("src=\"file:///" + assets + "t1_web_logo.png\""));
        assertTrue(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_web_logo.png"));
        assertTrue(new File(assets + "t1_web_logo.png").isFile());
    }

    @Test
    public void pauseHoldsTheAssetsUntilResumeAndStopCancels() throws Exception {
        Tour tour = Samples.tour1();
        Events events = new Events();
        download.downloadAssetsTour(context, tour, persistence, events);
        // Paused right after the start. Half a second later nothing is reported or saved, yet the
        // task still counts as downloading.
        download.pauseDownloadAssetsTask(tour.getId());
        Samples.idle(500);
        assertEquals(new ArrayList<String>(), events.list);
        assertFalse(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_audio_tone.wav"));
        assertTrue(download.isAssetsTaskDownloading(tour.getId()));
        assertFalse(download.isAssetsTaskDownloaded(tour.getId()));
        // Resuming lets the task end with "assets". It is then no longer downloading and counts as
        // downloaded.
        download.resumeDownloadAssetsTask(tour.getId());
        events.await("assets");
        assertFalse(download.isAssetsTaskDownloading(tour.getId()));
        assertTrue(download.isAssetsTaskDownloaded(tour.getId()));
        assertTrue(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_audio_tone.wav"));

        Tour tour2 = Samples.tour2();
        Events stopped = new Events();
        download.downloadAssetsTour(context, tour2, persistence, stopped);
        download.pauseDownloadAssetsTask(tour2.getId());
        // Stopping a paused task reports "cancel"; none of its sources is saved or written to
        // disk.
        download.stopDownloadAssetsTask(tour2.getId());
        stopped.await("cancel");
        assertFalse(persistence.isSourceSaved(Samples.SERVER_URI + "media/t2_slide_1.png"));
        assertFalse(new File(download.getPathDownloadAssets(context) + "t2_slide_1.png").exists());
    }

    @Test
    public void badUrlOrXmlReachesOnFailure() throws Exception {
        Events missing = new Events();
        download.downloadApplication(context, base + "app/unknown", persistence, missing);
        Events notXml = new Events();
        download.downloadTour(context, Samples.SERVER_URI + "media/t1_slide_1.png", persistence, notXml);
        Tour tour = Samples.tour1();
        Source audio = asset(tour, "t1-asset-audio").getSourceList().get(0);
        audio.setUri(Samples.SERVER_URI + "media/missing.wav");
        Events assets = new Events();
        download.downloadAssetsTour(context, tour, persistence, assets);

        // All three downloads are started before any wait, so their failures are awaited together.
        missing.await("failure");
        notXml.await("failure");
        assets.await("failure");
        assertFalse(persistence.isApplicationSaved("unknown"));
        // Only the broken audio source stays unsaved.
        assertFalse(persistence.isSourceSaved(audio.getUri()));
        // the other sources are still stored
        assertTrue(persistence.isSourceSaved(Samples.SERVER_URI + "media/t1_slide_2.png"));
    }

    @Test
    public void tourSetAndAllItsToursAreStored() throws Exception {
        // the files persistence keeps no tour set: the shared-preferences one does
        persistence = new DataSharedPrefPersistence(context);
        persistence.saveServerURI(Samples.SERVER_URI);
        Events events = new Events();
        download.downloadTourSet(context, Samples.SERVER_URI + "tourset.xml", persistence, events);
        events.await("tourset");
        assertTrue(persistence.isTourSetSaved());
        assertTrue(persistence.isTourSaved(Samples.TOUR1_ID));
        assertTrue(persistence.isTourSaved(Samples.TOUR2_ID));
    }

    /**
     * Returns whatever the handler set during getTourById. The result is null if that handler had
     * not run by the time the call returns.
     */
    private Tour storedTour(String id) {
        final Tour[] tour = new Tour[1];
        persistence.getTourById(id, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour loaded) {
                tour[0] = loaded;
            }
        });
        return tour[0];
    }

    private static Asset asset(Tour tour, String id) {
        for (Asset asset : tour.getAssetList()) {
            if (asset.getId().equals(id)) return asset;
        }
        throw new AssertionError("no asset " + id);
    }

    private static List<Source> sources(Tour tour) {
        // Sources of every asset, skipping assets with no source list.
        List<Source> sources = new ArrayList<Source>();
        for (Asset asset : tour.getAssetList()) {
            if (asset.getSourceList() != null) sources.addAll(asset.getSourceList());
        }
        return sources;
    }

    /** What the handler heard, in order; the last progress values. */
    static class Events extends DownloadHandler {
        final List<String> list = new ArrayList<String>();
        /**
         * Holds only the most recent progress call's values.
         */
        Integer[] progress;
        Throwable failure;

        @Override public void onDownloadedTourSet() { list.add("tourset"); }
        @Override public void onDownloadedApplication() { list.add("application"); }
        @Override public void onDownloadedTour() { list.add("tour"); }
        @Override public void onDownloadedAssetsTask() { list.add("assets"); }
        @Override public void onCancelDownloadAssetsTask() { list.add("cancel"); }
        @Override public void onProgressDownloadAssetsTask(Integer... values) { progress = values; }
        @Override public void onFailure(Throwable throwable) { failure = throwable; list.add("failure"); }

        void await(String event) throws Exception {
            // Also stops waiting once any failure arrives, unless the failure itself is awaited.
            // For example, await("assets") after an onFailure returns early, and the assertion
            // then fails with the list and the throwable.
            Samples.await(() -> list.contains(event) || (failure != null && !event.equals("failure")));
            assertTrue(event + " expected, got " + list + " " + failure, list.contains(event));
        }
    }
}

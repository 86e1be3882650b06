package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.tourml.DataDownloadTourML;
import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;
import com.aldenor.orpheodroidui.menu.MenuActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * Test rule: a sample tour downloaded as the app downloads it, then its menu opened as the tour card opens it.
 * The content-server stand-in runs on a free port for the test; the persisted server URI stays the sample's
 * (http://127.0.0.1:8080/), which the app swaps for the checked server. {@link #open(String, String)} downloads
 * the application (theme and translations loaded as LoadingActivity does), the tour and its assets through
 * DataDownloadTourML, makes it the current tour and starts the class named by R.string.intent_menu with
 * ToursItemFragment's intent.
 */
public class SampleTour extends ExternalResource {
    public static final String TOUR1 = "tours/tour1.xml";
    public static final String TOUR2 = "tours/tour2.xml";
    public static final String TOUR2_ID = "22222222-bbbb-4bbb-8bbb-000000000002";

    public ContentServer server;
    public Tour tour;
    public ActivityController<MenuActivity> menu;

    @Override
    protected void before() throws Throwable {
        server = new ContentServer(Samples.CONTENT, 0);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Tour 1 downloaded and its menu created, started and resumed. */
    public MenuActivity open() throws Exception {
        return open(TOUR1, Samples.TOUR1_ID);
    }

    public MenuActivity open(String path, String tourId) throws Exception {
        download(path, tourId);
        return openMenu();
    }

    public void download(String path, String tourId) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final DataFilesPersistence persistence = new DataFilesPersistence(app);
        final DataDownloadTourML download = new DataDownloadTourML();
        persistence.saveServerURI("http://127.0.0.1:8080/");
        persistence.saveApplicationID(Samples.APPLICATION_ID);

        Server local = new Server();
        local.setUri("http://127.0.0.1:" + server.getPort() + "/");
        ServerManager.getInstance().addServer(local);
        final Server[] checked = new Server[1];
        ServerManager.getInstance().checkServers(new ServerHandler() {
            @Override
            public void onCheckedServers(Server server) {
                checked[0] = server;
            }
        });
        await(() -> checked[0]);

        final Object[] done = new Object[3];
        download.downloadApplication(app, checked[0].getUri() + "app/" + Samples.APPLICATION_ID, persistence, handler(done, 0));
        succeeded(await(() -> done[0]));
        persistence.getApplicationById(Samples.APPLICATION_ID, new PersistenceHandler() {
            @Override
            public void onSuccessLoadApplication(com.aldenor.orpheodroidmodel.tourml.extended.Application application) {
                ThemeManager.getInstance(app).init(application);
                TranslationManager.getInstance(app).init(application);
            }
        });

        download.downloadTour(app, "http://127.0.0.1:8080/" + path, persistence, handler(done, 1));
        succeeded(await(() -> done[1]));
        persistence.getTourById(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour loaded) {
                tour = loaded;
            }
        });
        download.downloadAssetsTour(app, tour, persistence, handler(done, 2));
        succeeded(await(() -> done[2]));
    }

    /** The menu as ToursItemFragment.startNextActivity opens it, with the looper run until it settles. */
    public MenuActivity openMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Class.forName(app.getString(R.string.intent_menu)));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TourMLManager.getInstance().setCurrentTour(tour);
        menu = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        idle(500);
        return menu.get();
    }

    /** The next activity the app started, built and resumed (null when none); destroy it when done. */
    public static ActivityController<? extends Activity> next() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Runs the main looper and its clock for the given time (delayed posts, popups added after 0-500 ms). */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while background work (AsyncTasks, downloads) goes on, until the value shows. */
    public static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        T result;
        while ((result = value.call()) == null && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
        assertNotNull("timed out", result);
        return result;
    }

    private static void succeeded(Object result) {
        if (result instanceof Throwable) throw new AssertionError("download failed", (Throwable) result);
    }

    private static DownloadHandler handler(final Object[] done, final int index) {
        return new DownloadHandler() {
            @Override
            public void onDownloadedApplication() {
                done[index] = true;
            }

            @Override
            public void onDownloadedTour() {
                done[index] = true;
            }

            @Override
            public void onDownloadedAssetsTask() {
                done[index] = true;
            }

            @Override
            public void onFailure(Throwable error) {
                done[index] = error;
            }
        };
    }
}

package com.aldenor.orpheodroidcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldenor.orpheodroidcontroller.managers.server.ServerHandler;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Server;

import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The sample content of the content-server stand-in, parsed as the app parses what it downloads. */
public final class Samples {
    public static final File CONTENT = new File("stubs/content");
    public static final String APPLICATION_ID = "11111111-aaaa-4aaa-8aaa-000000000001";
    public static final String TOUR1_ID = "22222222-bbbb-4bbb-8bbb-000000000001";
    public static final String TOUR2_ID = "22222222-bbbb-4bbb-8bbb-000000000002";
    /** The server base the sample content's URIs name; the app swaps it for the checked server. */
    public static final String SERVER_URI = "http://127.0.0.1:8080/";

    public static Application application() throws Exception {
        return new Persister().read(Application.class, new File(CONTENT, "app/" + APPLICATION_ID + ".xml"), false);
    }

    public static Tour tour1() throws Exception {
        return new Persister().read(Tour.class, new File(CONTENT, "tours/tour1.xml"), false);
    }

    public static Tour tour2() throws Exception {
        return new Persister().read(Tour.class, new File(CONTENT, "tours/tour2.xml"), false);
    }

    public static Stop stop(Tour tour, String id) {
        for (Stop stop : tour.getStopList()) {
            if (stop.getId().equals(id)) return stop;
        }
        throw new AssertionError("no stop " + id);
    }

    /** Runs the main looper while background work (AsyncTasks on real threads) goes on, until done says so. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    public static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /** Drops a singleton's instance, so the test starts from what a new process has. */
    public static void reset(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A new ServerManager holding the one server at uri, checked as LoadingActivity checks it. */
    public static void checkServer(String uri) throws Exception {
        reset(ServerManager.class);
        Server server = new Server();
        server.setUri(uri);
        ServerManager.getInstance().addServer(server);
        final boolean[] checked = {false};
        ServerManager.getInstance().checkServers(new ServerHandler() {
            @Override
            public void onCheckedServers(Server server) {
                checked[0] = true;
            }
        });
        await(() -> checked[0]);
        if (ServerManager.getInstance().getCheckedServer() == null) throw new AssertionError(uri + " unreachable");
    }
}

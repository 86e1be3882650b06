package com.aldenor.orpheodroidui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;

import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import contentserver.ContentServer;

/**
 * The app as a user starts it (Start's flow): a content-server stand-in serving a copy of the sample content whose
 * http://127.0.0.1:8080/ base is swapped for the server's own, BootActivity, the QR, then each screen the app opens.
 */
public class Flow extends TemporaryFolder {
    public File content;
    public ContentServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    /** Copies stubs/content to a temporary folder and serves it; the app's singletons start afresh, as in a new process. */
    @Override
    protected void before() throws Throwable {
        super.before();
        for (Class<?> c : new Class<?>[]{ServerManager.class, ThemeManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        OrpheoApplication.BleScan = null;
        content = newFolder();
        server = new ContentServer(content, 0);
        server.start();
        copy(new File("stubs/content"), content);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    private void copy(File from, File to) throws IOException {
        to.mkdirs();
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) copy(f, target);
            else if (f.getName().endsWith(".xml")) write(target, read(f).replace("http://127.0.0.1:8080/", base()));
            else Files.copy(f.toPath(), target.toPath());
        }
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Edits a file of the served content. */
    public void edit(String path, String from, String to) throws IOException {
        File f = new File(content, path);
        write(f, read(f).replace(from, to));
    }

    public String qr() {
        return "{\"projectUUID\":\"11111111-aaaa-4aaa-8aaa-000000000001\",\"serverURI\":\"" + base() + "\",\"publicationUUID\":\"1\"}";
    }

    /** The launcher activity with the camera at hand, showing the QR screen. */
    public BootActivity boot() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_SETTINGS);
        return Robolectric.buildActivity(BootActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** Boots, reads the QR text and returns the screen the app opens next (settled). */
    public Activity scan(String qr) throws Exception {
        BootActivity boot = boot();
        while (shadowOf(app).getNextStartedActivity() != null) ; // a saved activation's loading screen: scanned again
        boot.onQRCodeRead(qr, new PointF[0]);
        return open(next());
    }

    /** From the start to the language screen. */
    public Activity languages() throws Exception {
        return open(next(scan(qr())));
    }

    /** Builds the activity of a started intent and settles it. */
    public Activity open(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return a;
    }

    /** Runs the looper until the app starts an activity (returned) or stays quiet for 3 s (null). */
    public Intent next() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            if (busy) quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
        return null;
    }

    /** next(), failing when the screen {@code from} opened nothing. */
    public Intent next(Activity from) throws InterruptedException {
        Intent next = next();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " opened no screen");
        return next;
    }

    public void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1500) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (busy) quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
    }

    @Override
    protected void after() {
        Locale.setDefault(locale); // the language screen sets the JVM's
        server.stop();
        super.after();
    }
}

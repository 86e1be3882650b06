package com.aldenor.orpheodroidui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import contentserver.ContentServer;

/**
 * Starts the app as its host runs it: the content-server stand-in on this machine, then Robolectric launching
 * the manifest's launcher activity. The camera is the one thing missing on the QR screen: the QR text (system
 * property {@code qr}, default the sample's activation pointing at the stand-in) is handed to
 * {@code BootActivity.onQRCodeRead}. Each activity the app starts is followed; the looper and the downloads run
 * until the screen settles; each screen's view tree is printed and the last one is saved as {@code target/screen.png}.
 * Run: {@code mvn -q test-compile exec:exec@start [-Dqr=TEXT] [-Dport=8080]}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println("Start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/content"), Integer.getInteger("port", 8080));
        server.start();
        // the show clock (SNTP) and the video-info source of the stand-in, on this machine
        System.setProperty("sntp.port", String.valueOf(server.getPort()));
        System.setProperty("youtube.info.base_url", "http://127.0.0.1:" + server.getPort());
        String qr = System.getProperty("qr", "");
        if (qr.isEmpty()) {
            qr = "{\"projectUUID\":\"11111111-aaaa-4aaa-8aaa-000000000001\",\"serverURI\":\"http://127.0.0.1:"
                    + server.getPort() + "/\",\"publicationUUID\":\"1\"}";
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_SETTINGS);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(BootActivity.class, launch).setup().get();
        print(screen);
        System.out.println("QR code read: " + qr);
        ((BootActivity) screen).onQRCodeRead(qr, new PointF[0]);

        Intent next;
        while ((next = settle(app)) != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle(null);
            print(screen);
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        skipLayoutAnimations(decor); // the host draws no frames, so they would never end
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Last screen saved as target/screen.png");
        server.stop();
    }

    /** Runs the main looper (and its clock) while background work goes on; returns the next started activity, if any. */
    private static Intent settle(Application app) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = app == null ? null : shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            if (busy) quietSince = System.currentTimeMillis();
            Thread.sleep(50);
        }
        return null;
    }

    private static void skipLayoutAnimations(View view) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setLayoutAnimation(null);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                skipLayoutAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // ids made at run time have no name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

/*
 * Exercises the augmented-reality stop across two screens. The first is the introduction activity,
 * with its text, vignette, audio player and image pager, whose footer starts the camera activity.
 * The second is that camera activity, which needs a back camera and location. The @Before method
 * fakes such a device through Robolectric shadows, and each test opens the introduction from the
 * sample tour and either inspects it or follows its footer intent into StopARActivity. Location
 * fixes and rotation-sensor readings are fed in through shadows, and the tests check which point
 * labels are visible, how the camera is held across pause and resume, and the dialogs shown when
 * location is missing.
 */
package com.aldenor.orpheodroidui.stop.ar;

import static com.aldenor.orpheodroidui.SampleTour.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.stop.OtherStops;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The AR introduction (context text, vignette, audio, images opening full screen) and the AR camera view: the
 * back camera's preview with the point labels placed from the menu's location broadcast and the rotation sensor.
 */
@RunWith(RobolectricTestRunner.class)
public class ArStopsTest {
    @Rule
    public SampleTour sample = new SampleTour();

    /**
     * The Robolectric application, used by the device setup and by the tests for features,
     * permissions, system services and started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A phone with a back camera (mounted at 90 degrees, 60 degrees of vertical view), GPS and motion sensors. */
    @Before
    public void device() {
        // Every source is 1000 ms long and prepared at once, so the introduction's audio is ready
        // after a short idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both features and the three permissions are in place from the start; tests that need a
        // device without one of them switch the feature off afterwards.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Camera 0 is registered as back-facing with a 90-degree sensor orientation, the value the
        // camera view test later expects as the preview's display orientation.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // Camera 0 is opened here only to put a vertical view angle of 60 into its parameters,
        // then released so the activity can open it itself.
        Camera camera = Camera.open(0);
        camera.getParameters().set("vertical-view-angle", "60");
        camera.release();
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        // Registering a rotation-vector sensor gives face() a default rotation sensor to send its
        // readings through.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    @Test
    public void contextScreenShowsItsTextVignetteAndImagesThenOpensTheCameraView() throws Exception {
        StopARContextActivity context = OtherStops.open(sample, "Volcano");
        assertEquals("Look around at the craters.", text(context, R.id.stop_ar_context_header_textview));
        assertNotNull(((ImageView) context.findViewById(R.id.stop_ar_context_header_vignette)).getDrawable());
        // Idling 100 ms lets the audio load before the player buttons are checked.
        idle(100);
        View play = context.findViewById(R.id.stop_ar_context_player_play);
        assertEquals(View.VISIBLE, play.getVisibility()); // the audio plays
        // Pressing play brings up the replay button.
        play.performClick();
        assertEquals(View.VISIBLE, context.findViewById(R.id.stop_ar_context_player_replay).getVisibility());
        ViewPager images = (ViewPager) context.findViewById(R.id.stop_ar_context_viewpager);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals(View.VISIBLE, context.findViewById(R.id.stop_ar_context_indicator).getVisibility());

        OtherStops.swipe(images.getChildAt(0).findViewById(R.id.image_imageview), 100, 100); // a tap
        // SampleTour.next() builds the activity the tap started; its title is the stop's, and its
        // pager holds the same two images.
        StopImageFullScreenActivity full = (StopImageFullScreenActivity) SampleTour.next().get();
        assertEquals("Volcano", text(full, R.id.actionbar_custom_view_title));
        assertEquals(2, ((ViewPager) full.findViewById(R.id.stop_image_full_screen_viewpager)).getAdapter().getCount());

        // The footer finishes the introduction and starts the camera activity with the stop's id,
        // here s-ar.
        context.findViewById(R.id.stop_ar_context_footer_layout).performClick();
        assertTrue(context.isFinishing());
        Intent ar = shadowOf(app).getNextStartedActivity();
        assertEquals(StopARActivity.class.getName(), ar.getComponent().getClassName());
        assertEquals("s-ar", ar.getStringExtra("stop"));
    }

    @Test
    public void contextScreenWhoseAudioFileIsGoneShowsTheRestWithoutPlayer() throws Exception {
        StopARContextActivity first = OtherStops.open(sample, "Volcano");
        // The stored audio file is looked up by its source URI and deleted on disk; the assertion
        // inside the handler fails the test if the delete fails.
        new DataFilesPersistence(first).getSourceByUri("http://127.0.0.1:8080/media/s_beep.wav", new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                assertTrue(new File(source.getFilePath()).delete());
            }
        });
        // A second introduction, built from the first one's intent, finds no audio file, still
        // shows its text, and leaves the play button invisible rather than gone.
        StopARContextActivity context = Robolectric.buildActivity(StopARContextActivity.class, first.getIntent()).setup().get();
        idle(100);
        assertEquals("Look around at the craters.", text(context, R.id.stop_ar_context_header_textview));
        assertEquals(View.INVISIBLE, context.findViewById(R.id.stop_ar_context_player_play).getVisibility());
    }

    @Test
    public void cameraViewClosesWithoutABackCamera() throws Exception {
        OtherStops.open(sample, "Volcano").findViewById(R.id.stop_ar_context_footer_layout).performClick();
        // The camera feature is switched off only after the footer has queued the intent, so only
        // the camera activity sees a device without one; create() alone is enough for it to
        // finish.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        StopARActivity ar = Robolectric.buildActivity(StopARActivity.class, shadowOf(app).getNextStartedActivity()).create().get();
        assertTrue(ar.isFinishing());
    }

    @Test
    public void labelSizesTurnPixelsIntoDipsAtTheCanvasDensity() throws Exception {
        PointOfInterest poi = new PointOfInterest("Summit", -21.2, 55.7, 2000, Robolectric.buildActivity(android.app.Activity.class).setup().get());
        Canvas canvas = new Canvas();
        assertEquals(100, poi.getDipsFromPixels(canvas, 100)); // no density: one pixel a dip
        canvas.setDensity(320); // xhdpi: two pixels a dip
        // At density 320 the conversion is 100 × 160 / 320 = 50 dips, whereas a new Canvas has
        // density 0, which the point treats as one pixel per dip.
        assertEquals(50, poi.getDipsFromPixels(canvas, 100));
    }

    @Test
    @Config(qualifiers = "mcc906")
    public void labelsFollowTheLocationAndTheWayTheCameraFaces() throws Exception {
        ActivityController<StopARActivity> controller = openCameraView();
        StopARActivity ar = controller.get();
        assertEquals("Volcano", text(ar, R.id.actionbar_custom_view_title));
        // The CameraView is found among the container's children by its type; if several children
        // match, the last one is kept.
        CameraView preview = null;
        ViewGroup container = (ViewGroup) ar.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CameraView) preview = (CameraView) container.getChildAt(i);
        }
        // No real surface is made here, so each registered callback is told by hand that the
        // surface exists, after which the preview is expected to be running.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is read from the activity's private field and must be previewing with display
        // orientation 90, the orientation given to camera 0 in device().
        Camera camera = camera(ar);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());

        // Until a location fix arrives, the activity shows a progress dialog, which is the latest
        // dialog shown.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("Waiting for your location…", shadowOf(waiting).getMessage().toString());
        // A GPS fix at 2000 m near the points is simulated; after a 100 ms idle the dialog is gone
        // and the application holds 8 points of interest.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-21.2350);
        here.setLongitude(55.7050);
        here.setAltitude(2000);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        idle(100);
        assertFalse(waiting.isShowing());
        assertEquals(8, ((OrpheoApplication) app).getPois().size());

        // Each orientation is sent as ten equal readings. Four named labels are then visible and
        // the other four hidden, and turning to the second quaternion swaps the two sets.
        face(0.7071f, 0, 0, 0.7071f); // upright, the camera facing north
        assertVisible(true, "Crat\u00e8re Magne", "Puy mi-C\u00f4te", "Formica L\u00e9o", "La Chapelle de Rosemont");
        assertVisible(false, "Crat\u00e8re Dolomieu", "Crat\u00e8re Bory", "Crat\u00e8re Caubet", "Rempart du Tremblet");
        face(0, 0.7071f, 0.7071f, 0); // turned round: south
        assertVisible(false, "Crat\u00e8re Magne", "Puy mi-C\u00f4te", "Formica L\u00e9o", "La Chapelle de Rosemont");
        assertVisible(true, "Crat\u00e8re Dolomieu", "Crat\u00e8re Bory", "Crat\u00e8re Caubet", "Rempart du Tremblet");

        // Pausing releases the camera and resuming opens a new one, which is why camera(ar) is
        // read again instead of reusing the released instance.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume(); // back on the screen: the camera opens again
        assertFalse(shadowOf(camera(ar)).isReleased());
    }

    @Test
    public void locationOffAndNoGpsAreTold() throws Exception {
        openCameraView(); // the stop's tour is saved
        // With GPS off, a new camera activity for the same stop asks for location to be turned on,
        // and its positive button starts the location settings screen.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The intent names the tour and the stop directly, so this screen opens without going
        // through the introduction.
        Intent intent = new Intent(app, StopARActivity.class).putExtra("tour", OtherStops.ID).putExtra("stop", "s-ar");
        Robolectric.buildActivity(StopARActivity.class, intent).setup();
        click(dialog("Location is turned off. Please turn it on to use augmented reality."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // With no location feature at all, the dialog's positive button closes the activity
        // instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, false);
        StopARActivity ar = Robolectric.buildActivity(StopARActivity.class, intent).setup().get();
        click(dialog("This device has no GPS."), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ar.isFinishing());
    }

    /**
     * Returns the first shown alert dialog that is still showing and whose message equals the text
     * exactly; String.valueOf lets a dialog without a message be compared without throwing.
     */
    private static AlertDialog dialog(String message) {
        for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
            if (shown.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))) return (AlertDialog) shown;
        }
        throw new AssertionError("no message " + message);
    }

    /**
     * The idle after the click lets the work the button posts run before the test checks its
     * effect.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(100);
    }

    /** The camera view as the AR introduction's footer opens it. */
    private ActivityController<StopARActivity> openCameraView() throws Exception {
        StopARContextActivity context = OtherStops.open(sample, "Volcano");
        context.findViewById(R.id.stop_ar_context_footer_layout).performClick();
        // The intent the footer started is used to build the camera activity through setup(),
        // which runs create, start and resume.
        return Robolectric.buildActivity(StopARActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Ten readings of the rotation sensor (a unit quaternion x, y, z, w), enough for its smoothing to settle. */
    private void face(float x, float y, float z, float w) {
        SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {x, y, z, w}).build());
        }
    }

    /**
     * Every point whose nom equals a given name is checked, with the name as the failure message;
     * a name that matches no point checks nothing.
     */
    private void assertVisible(boolean visible, String... names) {
        for (String name : names) {
            for (PointOfInterest poi : ((OrpheoApplication) app).getPois()) {
                if (poi.nom.equals(name)) {
                    assertEquals(name, visible ? View.VISIBLE : View.INVISIBLE, poi.text.getVisibility());
                }
            }
        }
    }

    /**
     * Reads the private backCamera field by reflection on every call, so after a pause and resume
     * it returns whatever camera the activity now holds.
     */
    private static Camera camera(StopARActivity ar) throws Exception {
        Field camera = StopARActivity.class.getDeclaredField("backCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(ar);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

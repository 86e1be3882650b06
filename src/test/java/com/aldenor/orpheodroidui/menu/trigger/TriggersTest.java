package com.aldenor.orpheodroidui.menu.trigger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.widget.TextView;

import com.aldenor.blesdk.BleScanTest;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.SampleTour;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.SendValueByUDP;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The triggers tour (stubs/content/tours/triggers.xml) opened in its menu on the build with every
 * trigger source on (mcc997); the devices are Robolectric's shadows: locations, beacon advertisements through the
 * BLE SDK, UDP datagrams on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc997")
public class TriggersTest {

    public static final String TOUR = "tours/triggers.xml";
    public static final String TOUR_ID = "33333333-cccc-4ccc-8ccc-000000000007";
    static final double LAT = 48.8606, LON = 2.3376; // the fountain

    @Rule
    public SampleTour sample = new SampleTour();

    private final Application app = RuntimeEnvironment.getApplication();
    private MenuActivity menu;
    private ServiceController<BleScanService> service;
    private long elapsed;

    @Before
    public void open() throws Exception {
        Samples.reset(TranslationManager.class); // read this build's resources
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowSettings.setCanDrawOverlays(true);
        BleScanService.currentZone = "OR1";
        menu = sample.open(TOUR, TOUR_ID);
    }

    @After
    public void close() {
        if (service != null) service.destroy();
        sample.menu.pause().stop().destroy(); // frees the UDP port
    }

    /** Each location is kept and broadcast; the stop opens inside its inner radius, again only once out of the outer one. */
    @Test
    public void gpsOpensTheStopInsideItsRadius() throws Exception {
        locate(LAT + 0.01, LON); // about 1 km away
        Intent broadcast = lastBroadcast(TriggerActivity.BROADCAST_ACTION_LOCATION);
        assertEquals(LAT + 0.01, broadcast.getDoubleExtra(TriggerActivity.BROADCAST_ACTION_LOCATION_LATITUDE, 0), 1e-9);
        assertEquals(LON, broadcast.getDoubleExtra(TriggerActivity.BROADCAST_ACTION_LOCATION_LONGITUDE, 0), 1e-9);
        assertEquals(5f, broadcast.getFloatExtra(TriggerActivity.BROADCAST_ACTION_LOCATION_ACCURACY, 0), 0);
        assertEquals(LAT + 0.01, ((OrpheoApplication) app).getLocation().getLatitude(), 1e-9);
        assertNull(opened());

        locate(LAT + 0.0002, LON); // about 22 m: inside
        assertEquals("tr-stop-gps", opened());
        back();
        locate(LAT + 0.0001, LON);
        locate(LAT + 0.0004, LON); // about 45 m: between the radii
        locate(LAT, LON);
        assertNull(opened());
        locate(LAT + 0.001, LON); // about 110 m: out of the outer radius
        locate(LAT, LON);
        assertEquals("tr-stop-gps", opened());
    }

    /** The stop's beacon, scanned by the BLE SDK, opens it after rssi_in_count readings at rssi_in, again after rssi_out_count below rssi_out. */
    @Test
    public void beaconOpensTheStopByItsRssiCounts() throws Exception {
        service = BleScanTest.bindable(app);
        BleScanTest.start(app);
        scan(-70);   // between the thresholds: counts nothing
        scan(-55);
        assertNull(opened());
        scan(-55);
        assertEquals("tr-stop-ble", opened());
        back();
        scan(-50);
        scan(-85);
        scan(-50);   // an in reading resets the out count
        scan(-85);
        assertNull(opened());
        scan(-85);   // two readings out: re-armed
        scan(-55);
        scan(-55);
        assertEquals("tr-stop-ble", opened());
    }

    /** The master's SendValueByUDP reaches this slave, which opens the stop of the keycode once, in its BLE zone only; a timecode starts the player in sync. */
    @Test
    public void udpKeycodeOpensTheStopOfItsZone() throws Exception {
        send("203");
        Samples.idle(2500);
        assertNull(opened()); // tr-stop-ir belongs to zone Z2
        BleScanService.currentZone = "Z2";
        send("203"); // sent five times: opened once
        Samples.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("tr-stop-ir", opened());
        Samples.idle(1200);
        assertNull(opened());
        assertArrayEquals(new long[]{0, 1000, 500}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());

        back();
        Samples.idle(2000);
        send("203;5000;1700000000000");
        Samples.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals("tr-stop-ir", player.getStringExtra("stop"));
        assertEquals(5000, player.getIntExtra("timecode", 0));
        assertEquals(1700000000000L, player.getLongExtra("timestamp", 0));
    }

    /** On the master build (mnc1): opening a stop sends its keycode to the slaves. */
    @Test
    @Config(qualifiers = "mcc997-mnc1")
    public void masterSendsTheKeycodeOfTheOpenedStop() throws Exception {
        try (DatagramSocket slave = new DatagramSocket(null)) {
            slave.setReuseAddress(true);
            slave.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), app.getResources().getInteger(R.integer.neo_upd_triggering_port)));
            slave.setSoTimeout(5000);
            menu.openStop(202);
            for (int i = 0; i < 5; i++) { // sent five times
                DatagramPacket packet = new DatagramPacket(new byte[64], 64);
                slave.receive(packet);
                assertEquals("202", new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        }
    }

    /** With the build's defaults, nothing fires in background nor over a playing stop; a stop's own triggering sound plays. */
    @Test
    public void noTriggerInBackgroundNorOverAPlayingStop() throws Exception {
        sample.menu.pause();
        locate(LAT, LON);
        assertNull(opened());
        assertNull(ShadowToast.getLatestToast()); // no debug toast without ble_debug
        sample.menu.resume();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        send("204"); // the bell opens, with its own poi_triggering_audio
        Samples.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("tr-stop-sound", opened());
        Samples.await(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        locate(LAT + 0.001, LON);
        locate(LAT, LON);
        assertNull(opened());
    }

    /** On the mnc2 build: triggers fire in background and over another playing stop, through the popup; the same stop is skipped with a debug toast. */
    @Test
    @Config(qualifiers = "mcc997-mnc2")
    public void popupInBackgroundAndOverAnotherStop() throws Exception {
        sample.menu.pause();
        locate(LAT, LON);
        SampleTour.idle(100);
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message);
        assertEquals("The fountain", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_ok).performClick();
        assertEquals("tr-stop-gps", opened());

        locate(LAT + 0.001, LON);
        locate(LAT, LON);
        assertEquals("Ble triggering : The fountain -> skip beacause same poi is playing", ShadowToast.getTextOfLatestToast());
        send("204"); // another stop: its popup comes over the playing one
        Samples.await(() -> "The bell".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message)).getText().toString()));
    }

    private void locate(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(elapsed += 2_000_000_000L); // beyond the listener's minimum interval
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        SampleTour.idle(10);
    }

    private void scan(int rssi) {
        BleScanTest.radio().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BleScanTest.advertisement("AA:00:00:00:00:07", 1, 7, rssi));
        SampleTour.idle(10);
    }

    /** As the master does: SendValueByUDP on the mcc997 build names 127.0.0.1. Returns once its five sends are done, so none reaches the next test. */
    private void send(String value) throws Exception {
        new SendValueByUDP(app, value).executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR).get();
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    /** The stop of the next stop screen started, if any. */
    private String opened() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getStringExtra("stop");
    }

    /** The visitor comes back from the stop screen to the menu. */
    private void back() {
        sample.menu.pause().resume();
    }
}

package com.aldenor.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;

import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.orpheodroidcontroller.Samples;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * BleScan binds BleScanService, which scans through the Bluetooth adapter; the radio is Robolectric's
 * shadow, fed iBeacon advertisements of the sample triggering data (stubs/content/triggering-rs): beacons B1 (gate of
 * zone Z1), B2 (sub-zone SZ1 of Z2), B3 (badge of device D1).
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanTest {

    static final String UUID = "F7826DA6-4FA2-4E98-8024-BC5B71E0893E";

    private Application app;
    private ScanCallback radio;
    private BleScan bleScan;
    private ServiceController<BleScanService> service;

    @Before
    public void startScan() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = bindable(app);
        bleScan = start(app);
        radio = radio();
    }

    @After
    public void stopService() {
        service.destroy(); // ends its site-exit check
    }

    @Test
    public void beaconFramesBecomeGateSubZoneAndBadgeTriggers() throws Exception {
        scan("AA:00:00:00:00:01", 1, -60);
        scan("AA:00:00:00:00:01", 1, -60);      // second reading in: the gate of Z1
        scan("AA:00:00:00:00:02", 2, -60);
        scan("AA:00:00:00:00:02", 2, -60);      // sub-zone SZ1, inside Z2
        scan("AA:00:00:00:00:03", 3, -95);      // too weak: dropped
        scan("AA:00:00:00:00:03", 3, -40);      // badge of D1
        scan("AA:00:00:00:00:09", 9, -40);      // not configured: no trigger
        scan("AA:00:00:00:00:03", 3, -88);      // badge out of range
        assertEquals("[SITE_ENTER null, AREA_CHANGE Z1, AREA_CHANGE Z2, ENTERING_SUBAREA SZ1, BADGING_DEVICE D1,"
                + " DEBADGING_DEVICE D1]", actions(app).toString());
        assertEquals("[B1, B1, B2, B2, B3, " + UUID + "-1-9, B3]", beaconIds().toString());
        assertEquals("SZ1", BleScanService.currentSousZone);
    }

    @Test
    public void onlyConfiguredBeaconsKeepTheVisitorOnSite() throws Exception {
        assertFalse(bleScan.isBleScannedRecently());
        scan("AA:00:00:00:00:09", 9, -40);
        assertEquals("[SITE_ENTER null]", actions(app).toString());
        assertFalse(bleScan.isBleScannedRecently());
        scan("AA:00:00:00:00:01", 1, -80);
        assertTrue(bleScan.isBleScannedRecently());

        bleScan.setTimeoutBleScannedRecently(300);
        Samples.idle(400);
        assertFalse(bleScan.isBleScannedRecently());
        // the site-exit check runs every 10 s
        Samples.await(() -> actions(app).contains("SITE_EXIT null"));
        assertEquals("[SITE_ENTER null, SITE_EXIT null]", actions(app).toString());
    }

    @Test
    public void malformedConfigurationReachesTheErrorCallback() throws Exception {
        assertEquals("Error during parsing topology config file", start(app, new BleScan(app, "[{\"id\": \"Z1\"", "{}", "[]", 1000)));
        assertEquals("Error during parsing topology config file", start(app, new BleScan(app, "[]", "{\"portails\": 3}", "[]", 1000)));
    }

    @Test
    public void badgingADeviceOfAnotherSubZoneLeavesTheCurrentOne() throws Exception {
        File data = new File("stubs/content/triggering-rs/1");
        String zones = "[{\"id\": \"SZ1\", \"id_parent\": \"Z2\"}, {\"id\": \"D1\", \"id_parent\": \"Z2\"}]";
        assertEquals("ok", start(app, new BleScan(app, zones, read(data, "triggers.json"), read(data, "balises.json"), 3600 * 1000)));
        scan("AA:00:00:00:00:02", 2, -60);
        scan("AA:00:00:00:00:02", 2, -60);      // sub-zone SZ1, inside Z2
        scan("AA:00:00:00:00:03", 3, -40);      // badge of D1, another sub-zone of Z2
        assertEquals("[SITE_ENTER null, AREA_CHANGE Z2, ENTERING_SUBAREA SZ1, LEAVING_SUBAREA SZ1, ENTERING_SUBAREA D1,"
                + " BADGING_DEVICE D1]", actions(app).toString());
        assertEquals("D1", BleScanService.currentSousZone);
    }

    @Test
    public void twoPairsOfGatesTimedAtOnceEachDecide() throws Exception {
        gates(2, 1, 4, 3);
        scan("AA:00:00:00:00:01", 1, -60);
        scan("AA:00:00:00:00:02", 2, -50);      // P1 and P2 in range: their window opens
        scan("AA:00:00:00:00:03", 3, -60);
        scan("AA:00:00:00:00:04", 4, -50);      // P3 and P4 in range: a second window opens
        Samples.idle(2800);
        scan("AA:00:00:00:00:01", 1, -60);      // P2 was stronger than P1
        scan("AA:00:00:00:00:03", 3, -60);      // P4 was stronger than P3
        assertEquals("[SITE_ENTER null, AREA_CHANGE Z2, AREA_CHANGE Z4]", actions(app).toString());
    }

    @Test
    public void aChainedGateDecidesAgainstItsWindowPartner() throws Exception {
        gates(2, 3, 2);                          // P1 -> P2 -> P3
        scan("AA:00:00:00:00:01", 1, -60);
        scan("AA:00:00:00:00:02", 2, -50);
        scan("AA:00:00:00:00:01", 1, -60);      // P1 and P2 in range: their window opens
        Samples.idle(2800);
        scan("AA:00:00:00:00:02", 2, -50);      // P2 was stronger than P1
        assertEquals("[SITE_ENTER null, AREA_CHANGE Z2]", actions(app).toString());
    }

    /** Starts a scan on gates Pn of zones Zn, each on beacon Bn (minor n) and linked to gate P(next[n-1]). */
    private void gates(int... next) throws Exception {
        StringBuilder beacons = new StringBuilder("[");
        StringBuilder gates = new StringBuilder("{\"portails\": [");
        for (int n = 1; n <= next.length; n++) {
            String comma = n < next.length ? "," : "]";
            beacons.append("{\"id\": \"B" + n + "\", \"uuid\": \"" + UUID + "\", \"major\": 1, \"minor\": " + n + "}" + comma);
            gates.append("{\"id\": \"P" + n + "\", \"id_zone\": \"Z" + n + "\", \"id_next_portail\": \"P" + next[n - 1] + "\","
                    + " \"nb_min_beacon_consider_in_range\": 1, \"nb_min_beacon_consider_out_of_range\": 1, \"nb_samples_rssi_average\": 1,"
                    + " \"balise_configs\": [{\"balise_id\": \"B" + n + "\", \"rssi_in\": -70, \"rssi_in_count\": 1,"
                    + " \"rssi_out\": -85, \"rssi_out_count\": 1}]}" + comma);
        }
        assertEquals("ok", start(app, new BleScan(app, "[]", gates + "}", beacons.toString(), 3600 * 1000)));
    }

    /**
     * Starts a BleScan on the sample data as the boot does (BleScanService made bindable first).
     */
    public static BleScan start(Application app) throws Exception {
        File data = new File("stubs/content/triggering-rs/1");
        BleScan bleScan = new BleScan(app, read(data, "zones.json"), read(data, "triggers.json"), read(data, "balises.json"), 3600 * 1000);
        assertEquals("ok", start(app, bleScan));
        return bleScan;
    }

    /** Starts bleScan as the boot does; "ok", or the error its callback got. */
    static String start(Application app, BleScan bleScan) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        final String[] started = {null};
        bleScan.startScan(new BleScanServiceCallBack() {
            public void onSuccessStartScan() {
                started[0] = "ok";
            }

            public void onErrorStartScan(String message) {
                started[0] = message;
            }

            public void onScanServiceDestroyed() {
            }
        });
        Samples.await(() -> started[0] != null);
        return started[0];
    }

    /** The scan callback the service registered with the adapter. */
    public static ScanCallback radio() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    /** The radio on, and BleScanService ready to be bound as the system would bind it; destroy it after the test. */
    public static ServiceController<BleScanService> bindable(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ServiceController<BleScanService> controller = Robolectric.buildService(BleScanService.class).create();
        BleScanService service = controller.get();
        Intent intent = new Intent(app, BleScanService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, BleScanService.class), service.onBind(intent));
        return controller;
    }

    private void scan(String address, int minor, int rssi) {
        radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(address, 1, minor, rssi));
    }

    /** An iBeacon advertisement of the sample UUID: flags, then Apple's manufacturer data (0x02 0x15, UUID, major, minor, power). */
    public static ScanResult advertisement(String address, int major, int minor, int rssi) {
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** The zone actions broadcast so far, as "ACTION id". */
    public static List<String> actions(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (BleScan.BROADCAST_ACTION_FILTER.equals(intent.getAction()) && intent.hasExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION)) {
                actions.add(intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION) + " " + intent.getStringExtra(BleScan.INTENT_EXTRA_TRIGGER_ID));
            }
        }
        return actions;
    }

    private List<String> beaconIds() {
        List<String> ids = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra(BleScan.INTENT_EXTRA_BEACON_RSSI)) {
                ids.add(intent.getStringExtra(BleScan.INTENT_EXTRA_BEACON_ID));
            }
        }
        return ids;
    }

    public static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }
}

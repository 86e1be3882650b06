/*
 * Boots BootActivity under the mcc997 resource qualifier. It checks that the BLE triggering zones,
 * beacons and triggers are fetched over HTTP from the TriggeringData server, cached in
 * SharedPreferences and used to start a scan. Offline, it checks that the cache is used, and that
 * an error dialog appears when there is no cache. Before each test the camera feature and
 * permissions are set, the TriggeringRS singleton is reset and the static scan reference is
 * cleared. The scan service is destroyed after each test. Success is judged by feeding synthetic
 * advertisements to the scanner and reading the actions that come out.
 */
package com.aldenor.orpheodroidui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.aldenor.blesdk.BleScanTest;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.orpheodroidcontroller.Samples;
import com.aldenor.orpheodroidui.menu.trigger.api.TriggeringData;
import com.aldenor.orpheodroidui.menu.trigger.api.TriggeringRS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import contentserver.ContentServer;

/**
 * On a build with the BLE zone SDK (mcc997), the boot fetches zones, beacons and triggers from the triggering
 * API (the content-server stand-in under the API's host name), keeps them for offline starts, and starts the scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc997")
public class BleBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BleScanService> service;

    @Before
    public void device() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Samples.reset(TriggeringRS.class);
        // Cleared so that scanning() only turns true once this boot sets the field again.
        OrpheoApplication.BleScan = null;
        // The controller is kept so that the service can be destroyed after each test.
        service = BleScanTest.bindable(app);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void onlineTheConfigurationIsFetchedKeptAndScanned() throws Exception {
        ContentServer server = TriggeringData.serve();
        try {
            boot();
            // The fetch and the scan start happen asynchronously. The test waits for scanning()
            // before stopping the server.
            Samples.await(this::scanning);
        } finally {
            server.stop();
        }
        // Each stored JSON must contain an id from the served data. This shows all three responses
        // were kept for later offline boots.
        SharedPreferences prefs = app.getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        assertTrue(prefs.getString("ble_triggering_zones", "").contains("\"SZ1\""));
        assertTrue(prefs.getString("ble_triggering_beacons", "").contains("\"B3\""));
        assertTrue(prefs.getString("ble_triggering_triggers", "").contains("\"P1\""));
        gateOfZ1();
    }

    @Test
    public void offlineTheKeptConfigurationIsScannedElseTheErrorIsShown() throws Exception {
        // A null active network makes the boot treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        boot();
        // Lets the looper run for 100 ms so the dialog is posted. With no cached configuration,
        // the popup shows the error.
        Samples.idle(100);
        assertEquals("Unable to recover bluetooth triggering config",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_message)).getText().toString());

        // Fills the cache from the same zone, beacon and trigger files the server serves, then
        // boots again, still offline.
        File data = new File("stubs/content/triggering-rs/1");
        app.getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE).edit()
                .putString("ble_triggering_zones", BleScanTest.read(data, "zones.json"))
                .putString("ble_triggering_beacons", BleScanTest.read(data, "balises.json"))
                .putString("ble_triggering_triggers", BleScanTest.read(data, "triggers.json")).commit();
        boot();
        Samples.await(this::scanning);
        gateOfZ1();
    }

    private void boot() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(BootActivity.class, launch).setup();
    }

    private boolean scanning() {
        // Both conditions must hold: the app has stored a scanner, and a scan callback is
        // registered on the shadow LE scanner.
        return OrpheoApplication.BleScan != null
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** The scan started at boot works on the fetched configuration: two readings of B1 are the gate of Z1. */
    private void gateOfZ1() {
        // Sends the same B1 advertisement twice, because two readings are what make the gate of
        // Z1.
        for (int i = 0; i < 2; i++) {
            BleScanTest.radio().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, BleScanTest.advertisement("AA:00:00:00:00:01", 1, 1, -60));
        }
        // The string form fixes both the order of the actions and the null argument of SITE_ENTER.
        assertEquals("[SITE_ENTER null, AREA_CHANGE Z1]", BleScanTest.actions(app).toString());
    }
}

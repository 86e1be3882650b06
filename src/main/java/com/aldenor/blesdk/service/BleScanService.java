/*
 * Runs a bound Android service that scans Bluetooth LE advertisements, extracts iBeacon
 * identifiers from each strong enough frame, and broadcasts the raw detection along with the zone,
 * sub-zone and badging events derived from it. Scan results flow from the scan callback to
 * Triggering.processBeacon. checkAndSendTrigger then filters and expands the returned Trigger
 * against the current zone, sub-zone and badge before broadcasting it. A background thread watches
 * the time since the last configured beacon and broadcasts a site exit once that times out.
 * setData must run before results arrive, since the callback reads the beacon list and the
 * Triggering that setData builds.
 */
package com.aldenor.blesdk.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;
import com.aldenor.blesdk.triggering.Triggering;

import java.util.HashMap;
import java.util.List;

public class BleScanService extends Service {

    /**
     * These are static, so the zone and sub-zone state is shared by every instance and reset by
     * setData. The default zone id applies until an area event changes it.
     */
    public static String currentZone = "OR1";
    public static String currentSousZone = null;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * One hour by default (3600 * 1000 ms); setTimeoutBleScannedRecently replaces it.
     */
    private int timeout_last_ble_scanned = 3600 * 1000;
    private final int PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED = 10 * 1000;
    /**
     * Frames must be strictly stronger than this: -89 dBm is processed, -90 is dropped.
     */
    private final int MIN_RSSI_THRESOLD_FOR_PROCESS = -90;

    private String TAG = "BleScanService";

    final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private final IBinder binder = new ServiceBinder();

    private Triggering mTriggering;
    /**
     * Id of the device currently badged, or null; only checkAndSendTrigger and its helpers change
     * it.
     */
    private String currentBadge = null;

    private List<Zone> mZones;
    private List<Beacon> mBeacons;

    /**
     * Volatile because the scan callback thread and the watchdog thread both use these.
     */
    private volatile long lastTimeBleInConfScanned = 0;
    private volatile boolean isInSite = false;

    /**
     * Cleared by onDestroy; the watchdog loop ends after its current sleep.
     */
    private volatile boolean isThreadTimeoutBleScannedRunning = true;

    private BleScanServiceCallBack callBack;

    /**
     * Resets the zone state to its defaults and builds a fresh Triggering from the given zones and
     * mappings. Scan results are matched against the beacon list passed here.
     */
    public void setData(List<Zone> zones, List<Beacon> beacons, HashMap<String, ScanBadgage> mappingBeaconBadgage, HashMap<String, ScanPortail> mappingBeaconPortails, HashMap<String, ScanSousZone> mappingBeaconSousZones) {
        this.currentZone = "OR1";
        this.currentSousZone = null;
        this.mZones = zones;
        this.mBeacons = beacons;
        mTriggering = new Triggering(this, zones, mappingBeaconBadgage, mappingBeaconPortails, mappingBeaconSousZones);
    }


    public boolean isBleScannedRecently() {
        // Zero means no configured beacon was ever seen, which counts as not recent. Example: with
        // the one-hour default, a beacon seen 10 s ago gives true and one seen 61 min ago gives
        // false.
        if (lastTimeBleInConfScanned != 0 && (System.currentTimeMillis() - lastTimeBleInConfScanned) < timeout_last_ble_scanned) {
            return true;
        } else {
            return false;
        }
    }

    public void setTimeoutBleScannedRecently(int timeoutBleScannedRecently) {
        this.timeout_last_ble_scanned = timeoutBleScannedRecently;
    }

    /**
     * The callback is stored first so that onDestroy can report even when the start fails. Returns
     * false only when no manager or adapter is found. A disabled adapter reports an error but
     * still returns true, and then neither the scan nor the watchdog starts.
     */
    public boolean startScan(BleScanServiceCallBack callback) {

        callBack = callback;

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                String error = "Unable to initialize BluetoothManager.";
                callback.onErrorStartScan(error);
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            String error = "Unable to obtain a BluetoothAdapter.";
            callback.onErrorStartScan(error);
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            String error = "Bluetooth device is disabled.";
            callback.onErrorStartScan(error);
        } else {
            Log.i(TAG, "Start Scan Bluetooth LE...");
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // Passing no filters delivers every advertisement; mLeScanCallback does the RSSI and
            // iBeacon filtering.
            mBluetoothAdapter.getBluetoothLeScanner().startScan(null,settings,mLeScanCallback);
            callback.onSuccessStartScan();
            // Periodically signals a site exit when no configured beacon was seen recently
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The check runs every 10 s, so the exit broadcast comes between the timeout
                    // and the timeout plus 10 s after the last configured beacon. Each successful
                    // start launches another such thread, and the same flag stops all of them.
                    while (isThreadTimeoutBleScannedRunning) {
                        if (!isBleScannedRecently() && isInSite) {
                            // Resetting isInSite sends the exit once per stay; the next iBeacon
                            // frame broadcasts an entry again.
                            isInSite = false;
                            Intent intent1 = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                            intent1.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_EXIT.toString());
                            sendBroadcast(intent1);
                            Log.d(TAG, "trigger action = " + BleScan.ACTION.SITE_EXIT.toString());
                        }
                        try {
                            // An interrupt is only logged, and the loop keeps going until the flag
                            // is cleared.
                            Thread.sleep(PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

        return true;
    }

    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            int rssi = result.getRssi();
            if (rssi > MIN_RSSI_THRESOLD_FOR_PROCESS) {
                String device = result.getDevice().getAddress();
                Log.d(TAG, "address = " + device + " / rssi = " + rssi);
                // Some results carry no raw record; without bytes there is nothing to parse.
                if (result.getScanRecord() == null || result.getScanRecord().getBytes() == null) {
                    return;
                }
                byte[] scanRecord = result.getScanRecord().getBytes();
                int startByte = 2;
                boolean patternFound = false;
                // Tries start offsets 2 to 5 for the prefix. The length check keeps every index
                // read below, up to startByte + 23, inside the record.
                while (startByte <= 5 && startByte + 23 < scanRecord.length) {
                    if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                            ((int) scanRecord[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                        patternFound = true;
                        break;
                    }
                    startByte++;
                }
                if (patternFound) {
                    //Convert to hex String
                    byte[] uuidBytes = new byte[16];
                    // The 16 UUID bytes follow the two pattern bytes, at startByte + 4 through
                    // startByte + 19.
                    System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
                    String hexString = bytesToHex(uuidBytes);

                    //Here is your UUID
                    String uuid = hexString.substring(0, 8) + "-" +
                            hexString.substring(8, 12) + "-" +
                            hexString.substring(12, 16) + "-" +
                            hexString.substring(16, 20) + "-" +
                            hexString.substring(20, 32);
                    // Major and minor are big-endian 16-bit values: bytes 0x01 and 0x02 give 1 *
                    // 256 + 2 = 258. The & 0xff keeps bytes above 0x7F from turning negative.
                    int major = (((int) scanRecord[startByte + 20] & 0xff) * 0x100 + ((int) scanRecord[startByte + 21] & 0xff));
                    int minor = (((int) scanRecord[startByte + 22] & 0xff) * 0x100 + ((int) scanRecord[startByte + 23] & 0xff));
                    String id = null;
                    // The loop does not stop at a match, so the last configured beacon with this
                    // UUID, major and minor supplies the id. Only configured beacons refresh the
                    // timestamp the watchdog checks.
                    for (Beacon beacon : mBeacons) {
                        if (beacon.getMajor() == major && beacon.getMinor() == minor && beacon.getUuid().equalsIgnoreCase(uuid)) {
                            id = beacon.getId();
                            lastTimeBleInConfScanned = System.currentTimeMillis();
                        }
                    }
                    if (id == null) { // if a Beacon is not in the configuration, his id correspond to his UUID-major-minor
                        id = uuid + "-" + major + "-" + minor;
                    }

                    // Any iBeacon frame, configured or not, marks the site as entered, and the
                    // entry is sent before the detection broadcast.
                    if (!isInSite) {
                        isInSite = true;
                        Intent intent2 = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                        intent2.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_ENTER.toString());
                        sendBroadcast(intent2);
                        Log.d(TAG, "trigger action = " + BleScan.ACTION.SITE_ENTER.toString());
                    }
                    Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                    intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ID, id);
                    intent.putExtra(BleScan.INTENT_EXTRA_BEACON_UUID, uuid);
                    intent.putExtra(BleScan.INTENT_EXTRA_BEACON_RSSI, rssi);
                    intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MAJOR, major);
                    intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MINOR, minor);
                    intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ADDRESS, device);
                    // The time shown is measured from the last configured beacon; it is near zero
                    // when this frame matched one.
                    intent.putExtra(BleScan.INTENT_EXTRA_DEBUG_MESSAGE, id + " | " + rssi + " | " + (System.currentTimeMillis() - lastTimeBleInConfScanned) + " ms");
                    sendBroadcast(intent);

                    // The full raw record goes to Triggering along with the resolved id and RSSI.
                    // The returned Trigger may be null, which checkAndSendTrigger ignores.
                    Triggering.Trigger trigger = mTriggering.processBeacon(id, rssi, result.getScanRecord().getBytes());
                    checkAndSendTrigger(trigger);
                }
            }
        }
    };

    /**
     * Works in three phases. First it drops triggers that would not change state, then it
     * broadcasts the implied leave and enter events, and finally it broadcasts the trigger itself
     * and updates the state. Leave events go out before enter events, and implied events before
     * the trigger, so receivers see a consistent order.
     */
    private void checkAndSendTrigger(Triggering.Trigger trigger) {
        if (trigger == null || trigger.id == null || trigger.action == null) {
            return;
        }
        boolean proceedTrigger = true;
        if (trigger.action.equals(BleScan.ACTION.DEBADGING_DEVICE.toString())) { // If trigger out of a device, we proceed if the device is the current one
            if (currentBadge == null) {
                proceedTrigger = false;
            } else if (!currentBadge.equals(trigger.id)) {
                proceedTrigger = false;
            }
        }
        if (trigger.action.equals(BleScan.ACTION.ENTERING_SUBAREA.toString())) { // if trigger into subArea but is already in this subArea, we do nothing
            if (trigger.id.equals(currentSousZone)) {
                proceedTrigger = false;
            }
        }
        if (trigger.action.equals(BleScan.ACTION.LEAVING_SUBAREA.toString())) { // if trigger out of subArea but is not in this subArea, we do nothing
            if (currentSousZone == null) {
                proceedTrigger = false;
            } else if (!currentSousZone.equals(trigger.id)) {
                proceedTrigger = false;
            }
        }
        if (trigger.action.equals(BleScan.ACTION.AREA_CHANGE.toString())) { // if trigger into area but is already in this area, we do nothing
            if (trigger.id.equals(currentZone)) {
                proceedTrigger = false;
            }
        }
        if (proceedTrigger) {
            // BADGING_DEVICE passes the filter even for the current badge; a different current
            // badge is debadged first.
            if (trigger.action.equals(BleScan.ACTION.BADGING_DEVICE.toString())) {

                if (currentBadge != null && !currentBadge.equals(trigger.id)) {
                    triggerOutCurrentBadge();
                    // The badge is cleared only after triggerOutCurrentBadge, which reads it for
                    // the broadcast id.
                    currentBadge = null;
                }

                // The badge id is looked up as a zone. Entering another zone first leaves the
                // current sub-area, as ENTERING_SUBAREA and AREA_CHANGE do. With a parent, the
                // parent area and the sub-area are entered. Without a parent, the zone itself is
                // entered. An unknown id emits no zone broadcast.
                Zone zone = getZone(trigger.id);

                // Example: in sub-zone A of zone Z, badging D, whose zone has parent Z, sends
                // LEAVING_SUBAREA A, keeps Z, sends ENTERING_SUBAREA D, then BADGING_DEVICE D, and
                // currentBadge becomes D.
                if (zone != null && zone.getIdParent() != null) {
                    if (currentSousZone != null && !zone.getId().equals(currentSousZone)) {
                        triggerOutCurrentSousZone();
                        // The sub-zone is cleared only after triggerOutCurrentSousZone, which
                        // reads it for the broadcast id.
                        currentSousZone = null;
                    }
                    if (zone.getIdParent() != null && !zone.getIdParent().equals(currentZone)) {
                        // currentZone is set before triggerInCurrentZone because that method
                        // broadcasts the field's value.
                        currentZone = zone.getIdParent();
                        triggerInCurrentZone();
                    }
                    if (!zone.getId().equals(currentSousZone)) {
                        currentSousZone = zone.getId();
                        triggerInCurrentSousZone();
                    }
                } else if (zone != null && zone.getIdParent() == null) {
                    if (!zone.getId().equals(currentZone)) {
                        if (currentSousZone != null) {
                            triggerOutCurrentSousZone();
                            currentSousZone = null;
                        }
                        currentZone = zone.getId();
                        triggerInCurrentZone();
                    }
                }
            }
            if (trigger.action.equals(BleScan.ACTION.ENTERING_SUBAREA.toString())) {

                if (currentBadge != null) {
                    triggerOutCurrentBadge();
                    currentBadge = null;
                }

                // The filter already dropped a re-entry, so any current sub-zone here differs from
                // the trigger id. It is left before the parent zone is entered.
                if (currentSousZone != null) {
                    triggerOutCurrentSousZone();
                    currentSousZone = null;
                }

                // Entering a sub-zone of another area also broadcasts that area change. A zone
                // without a parent, or an unknown id, adds nothing.
                Zone zone = getZone(trigger.id);
                if (zone != null && zone.getIdParent() != null) {
                    if (!zone.getIdParent().equals(currentZone)) {
                        currentZone = zone.getIdParent();
                        triggerInCurrentZone();
                    }
                }
            }
            if (trigger.action.equals(BleScan.ACTION.LEAVING_SUBAREA.toString())) {
                if (currentBadge != null) {
                    triggerOutCurrentBadge();
                    currentBadge = null;
                }
            }
            if (trigger.action.equals(BleScan.ACTION.AREA_CHANGE.toString())) {

                if (currentBadge != null) {
                    triggerOutCurrentBadge();
                    currentBadge = null;
                }

                if (currentSousZone != null) {
                    triggerOutCurrentSousZone();
                    currentSousZone = null;
                }
            }
            // Runs before the trigger broadcast, as in every helper.
            mTriggering.clearAllTriggered();
            Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
            intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, trigger.action);
            intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, trigger.id);
            sendBroadcast(intent);
            Log.d(TAG, "ACTION : " + trigger.action + " / ID : " + trigger.id);

            // State changes come only after the broadcast, so the helpers above and the filter saw
            // the previous values.
            if (trigger.action.equals(BleScan.ACTION.AREA_CHANGE.toString())) {
                currentZone = trigger.id;
                currentSousZone = null;
                currentBadge = null;
            }
            if (trigger.action.equals(BleScan.ACTION.ENTERING_SUBAREA.toString())) {
                currentSousZone = trigger.id;
                currentBadge = null;
            }
            if (trigger.action.equals(BleScan.ACTION.LEAVING_SUBAREA.toString())) {
                currentSousZone = null;
                currentBadge = null;
            }
            if (trigger.action.equals(BleScan.ACTION.BADGING_DEVICE.toString())) {
                currentBadge = trigger.id;
            }
            if (trigger.action.equals(BleScan.ACTION.DEBADGING_DEVICE.toString())) {
                currentBadge = null;
            }


        }
    }

    /**
     * Each of these helpers broadcasts the current field value as the event id and then calls
     * clearAllTriggered on the Triggering.
     */
    private void triggerInCurrentZone() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.AREA_CHANGE.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentZone);
        sendBroadcast(intent);
        mTriggering.clearAllTriggered();
        Log.d(TAG, "ACTION : " + BleScan.ACTION.AREA_CHANGE.toString() + " / ID : " + currentZone);
    }

    private void triggerInCurrentSousZone() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.ENTERING_SUBAREA.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentSousZone);
        sendBroadcast(intent);
        mTriggering.clearAllTriggered();
        Log.d(TAG, "ACTION : " + BleScan.ACTION.ENTERING_SUBAREA.toString() + " / ID : " + currentSousZone);
    }

    private void triggerOutCurrentSousZone() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.LEAVING_SUBAREA.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentSousZone);
        sendBroadcast(intent);
        mTriggering.clearAllTriggered();
        Log.d(TAG, "ACTION : " + BleScan.ACTION.LEAVING_SUBAREA.toString() + " / ID : " + currentSousZone);
    }

    private void triggerOutCurrentBadge() {
        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.DEBADGING_DEVICE.toString());
        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, currentBadge);
        sendBroadcast(intent);
        mTriggering.clearAllTriggered();
        Log.d(TAG, "ACTION : " + BleScan.ACTION.DEBADGING_DEVICE.toString() + " / ID : " + currentBadge);
    }


    /**
     * Linear search by id. It returns null when nothing matches, which callers treat as no zone
     * events. It needs setData to have set mZones.
     */
    private Zone getZone(String zoneId) {
        for (Zone zone : mZones) {
            if (zone.getId().equals(zoneId)) {
                return zone;
            }
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same ServiceBinder every time; its getService hands local clients this
        // instance.
        return binder;
    }

    public class ServiceBinder extends Binder {
        public BleScanService getService() {
            return BleScanService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate BleScanService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy BleScanService");
        // Ends the watchdog loop. stopScan takes the same callback object that was passed to
        // startScan.
        isThreadTimeoutBleScannedRunning = false;
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
        // callBack is set by any earlier startScan call, including failed ones.
        if(callBack!=null){callBack.onScanServiceDestroyed();}
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first: 0xA5 gives "A5". This is why
     * the UUID is matched case-insensitively.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}

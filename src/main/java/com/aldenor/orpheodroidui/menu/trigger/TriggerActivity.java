package com.aldenor.orpheodroidui.menu.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.GPSPosition;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tour menu. initTriggers builds the GPS, BLE and infrared triggers of the tour's
 * stops from their properties; the trigger sources then call the hooks:
 * <ul>
 *     <li>location updates (R.bool.gps): stored in OrpheoApplication, broadcast under
 *     BROADCAST_ACTION_LOCATION, triggerGPS inside a trigger's inner radius;</li>
 *     <li>BleScan broadcasts (R.bool.ble): triggerBle by RSSI thresholds and counts;</li>
 *     <li>UDP datagrams from the master (R.bool.neo_udp_triggering on a slave): triggerInfrared.</li>
 * </ul>
 * Stop properties read: latitude, longitude, inner_radius, outer_radius (GPS); mac_address,
 * rssi_in, rssi_in_count, rssi_out, rssi_out_count (BLE); keycode, id_zone (infrared).
 * Every source runs from onCreate to onDestroy: triggers may fire in background
 * (trigger_even_in_background) and the maps and the AR screen read the location broadcast while
 * this activity is paused.
 */
public abstract class TriggerActivity extends AppCompatActivity {

    public static final String BROADCAST_ACTION_LOCATION = "BROADCAST_ACTION_LOCATION";
    public static final String BROADCAST_ACTION_LOCATION_LATITUDE = "BROADCAST_ACTION_LOCATION_LATITUDE";
    public static final String BROADCAST_ACTION_LOCATION_LONGITUDE = "BROADCAST_ACTION_LOCATION_LONGITUDE";
    public static final String BROADCAST_ACTION_LOCATION_ALTITUDE = "BROADCAST_ACTION_LOCATION_ALTITUDE";
    public static final String BROADCAST_ACTION_LOCATION_ACCURACY = "BROADCAST_ACTION_LOCATION_ACCURACY";

    private static final long LOCATION_MIN_TIME_MS = 1000;
    private static final float LOCATION_MIN_DISTANCE_M = 1;
    /**
     * SendValueByUDP sends each value five times, 200 ms apart: the same datagram received again
     * within this delay is the same trigger.
     */
    private static final long UDP_REPEAT_DELAY_MS = 2000;

    protected List<GPSTrigger> mGPSTriggers = new ArrayList<>();
    protected List<BleTrigger> mBleTriggers = new ArrayList<>();
    protected List<InfraredTrigger> mInfraredTriggers = new ArrayList<>();

    private LocationManager mLocationManager;
    private boolean isBleReceiverRegistered = false;
    private DatagramSocket mUdpSocket;
    private TriggerPopup mTriggerPopup;

    protected abstract void triggerGPS(GPSTrigger trigger);

    protected abstract void triggerBle(BleTrigger trigger);

    protected abstract void triggerInfrared(InfraredTrigger trigger);

    public abstract void displayTriggerPopup(Stop stop);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.gps)) {
            startLocationUpdates();
        }

        if (getResources().getBoolean(R.bool.ble)) {
            registerReceiver(receiverBle, new IntentFilter(BleScan.BROADCAST_ACTION_FILTER));
            isBleReceiverRegistered = true;
        }

        if (getResources().getBoolean(R.bool.neo_udp_triggering) && !getResources().getBoolean(R.bool.neo_udp_triggering_is_master)) {
            startUdpReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locationListener);
        }

        if (isBleReceiverRegistered) {
            unregisterReceiver(receiverBle);
            isBleReceiverRegistered = false;
        }

        // Closing the socket ends the blocking receive of the UDP thread.
        if (mUdpSocket != null) {
            mUdpSocket.close();
        }

        if (mTriggerPopup != null && mTriggerPopup.isShowing()) {
            mTriggerPopup.dismiss();
        }
    }

    /**
     * One GPS trigger per stop with latitude and longitude, one BLE trigger per stop with a
     * mac_address, one infrared trigger per stop with a numeric keycode. A value that does not
     * parse drops that trigger; missing radii and counts keep the trigger classes' defaults.
     */
    protected void initTriggers(Tour tour) {
        mGPSTriggers = new ArrayList<>();
        mBleTriggers = new ArrayList<>();
        mInfraredTriggers = new ArrayList<>();

        if (tour == null || tour.getStopList() == null) {
            return;
        }

        TourMLManager tourMLManager = TourMLManager.getInstance();

        for (Stop stop : tour.getStopList()) {
            int keycode = -1;
            String keycodeProperty = tourMLManager.getProperty(stop, "keycode");
            if (keycodeProperty != null) {
                try {
                    keycode = Integer.parseInt(keycodeProperty);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            String latitude = tourMLManager.getProperty(stop, "latitude");
            String longitude = tourMLManager.getProperty(stop, "longitude");
            if (latitude != null && longitude != null) {
                try {
                    GPSTrigger trigger = new GPSTrigger();
                    trigger.stop = stop;
                    trigger.keycode = keycode;
                    trigger.position = new GPSPosition(Double.parseDouble(longitude), Double.parseDouble(latitude));
                    String innerRadius = tourMLManager.getProperty(stop, "inner_radius");
                    if (innerRadius != null) {
                        trigger.innerRadius = Double.parseDouble(innerRadius);
                    }
                    String outerRadius = tourMLManager.getProperty(stop, "outer_radius");
                    if (outerRadius != null) {
                        trigger.outerRadius = Double.parseDouble(outerRadius);
                    }
                    mGPSTriggers.add(trigger);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            String macAddress = tourMLManager.getProperty(stop, "mac_address");
            if (macAddress != null) {
                try {
                    BleTrigger trigger = new BleTrigger();
                    trigger.stop = stop;
                    trigger.keycode = keycode;
                    trigger.macAddress = macAddress;
                    trigger.rssiIn = parseInt(tourMLManager.getProperty(stop, "rssi_in"), trigger.rssiIn);
                    trigger.rssiInCount = parseInt(tourMLManager.getProperty(stop, "rssi_in_count"), trigger.rssiInCount);
                    trigger.rssiOut = parseInt(tourMLManager.getProperty(stop, "rssi_out"), trigger.rssiOut);
                    trigger.rssiOutCount = parseInt(tourMLManager.getProperty(stop, "rssi_out_count"), trigger.rssiOutCount);
                    mBleTriggers.add(trigger);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if (keycode != -1) {
                InfraredTrigger trigger = new InfraredTrigger();
                trigger.stop = stop;
                trigger.keycode = keycode;
                trigger.zoneId = tourMLManager.getProperty(stop, "id_zone");
                mInfraredTriggers.add(trigger);
            }
        }

        Log.d("DEBUG", "initTriggers gps " + mGPSTriggers.size() + " ble " + mBleTriggers.size() + " infrared " + mInfraredTriggers.size());
    }

    private static int parseInt(String value, int defaultValue) {
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    protected TriggerPopup getTriggerDisplayPopup() {
        // One popup for the activity: a new trigger replaces the content of a popup still shown.
        if (mTriggerPopup == null) {
            mTriggerPopup = new TriggerPopup(this);
        }
        return mTriggerPopup;
    }

    /**
     * Restarts the BLE scan started at boot (OrpheoApplication.BleScan); nothing to restart when
     * the boot did not start one.
     */
    public void startBleScan() {
        if (OrpheoApplication.BleScan != null) {
            OrpheoApplication.BleScan.startScan(new BleScanServiceCallBack() {
                @Override
                public void onSuccessStartScan() {
                    Log.d("DEBUG", "BLE scan restarted");
                }

                @Override
                public void onErrorStartScan(String message) {
                    Log.e("DEBUG", "BLE scan restart error: " + message);
                }

                @Override
                public void onScanServiceDestroyed() {
                    Log.d("DEBUG", "BLE scan service destroyed");
                }
            });
        }
    }

    public void stopBleScan() {
        if (OrpheoApplication.BleScan != null) {
            OrpheoApplication.BleScan.stopScan();
        }
    }

    //region GPS

    private void startLocationUpdates() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_MIN_TIME_MS, LOCATION_MIN_DISTANCE_M, locationListener);
        } catch (Exception e) {
            // Location permission refused or no GPS provider on this device: no GPS triggering.
            e.printStackTrace();
        }
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onUserLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Stores and broadcasts the location, then fires each GPS trigger whose inner radius holds the
     * user; a trigger fires again only once the user has left its outer radius.
     */
    private void onUserLocation(Location location) {
        ((OrpheoApplication) getApplicationContext()).setLocation(location);

        Intent intent = new Intent(BROADCAST_ACTION_LOCATION);
        intent.putExtra(BROADCAST_ACTION_LOCATION_LATITUDE, location.getLatitude());
        intent.putExtra(BROADCAST_ACTION_LOCATION_LONGITUDE, location.getLongitude());
        intent.putExtra(BROADCAST_ACTION_LOCATION_ALTITUDE, location.getAltitude());
        intent.putExtra(BROADCAST_ACTION_LOCATION_ACCURACY, location.getAccuracy());
        sendBroadcast(intent);

        float[] distance = new float[1];
        for (GPSTrigger trigger : mGPSTriggers) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), trigger.position.getLatitude(), trigger.position.getLongitude(), distance);

            if (distance[0] <= trigger.innerRadius) {
                if (!trigger.isAlreadyTriggered) {
                    triggerGPS(trigger);
                }
            } else if (distance[0] > trigger.outerRadius) {
                trigger.isAlreadyTriggered = false;
            }
        }
    }

    //endregion

    //region BLE

    /**
     * BleScanService broadcasts each iBeacon frame with its address, id and RSSI (zone actions and
     * debug messages come without RSSI and are not for the stop triggers).
     */
    private final BroadcastReceiver receiverBle = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(BleScan.INTENT_EXTRA_BEACON_RSSI)) {
                onBeaconScanned(intent.getStringExtra(BleScan.INTENT_EXTRA_BEACON_ADDRESS),
                        intent.getStringExtra(BleScan.INTENT_EXTRA_BEACON_ID),
                        intent.getIntExtra(BleScan.INTENT_EXTRA_BEACON_RSSI, 0));
            }
        }
    };

    /**
     * Same hysteresis as the BLE SDK's beacons: a reading at or above rssiIn counts in, below
     * rssiOut counts out, each resetting the other count. rssiInCount readings in fire the trigger,
     * rssiOutCount readings out re-arm it. The trigger's mac_address is the beacon's MAC address or
     * its configured id.
     */
    private void onBeaconScanned(String address, String beaconId, int rssi) {
        for (BleTrigger trigger : mBleTriggers) {
            if (!trigger.macAddress.equalsIgnoreCase(address) && !trigger.macAddress.equalsIgnoreCase(beaconId)) {
                continue;
            }

            if (rssi >= trigger.rssiIn) {
                trigger.rssiInCountStack++;
                trigger.rssiOutCountStack = 0;
            } else if (rssi < trigger.rssiOut) {
                trigger.rssiOutCountStack++;
                trigger.rssiInCountStack = 0;
            }

            if (!trigger.isAlreadyTriggered && trigger.rssiInCountStack >= Math.max(1, trigger.rssiInCount)) {
                triggerBle(trigger);
            } else if (trigger.isAlreadyTriggered && trigger.rssiOutCountStack >= Math.max(1, trigger.rssiOutCount)) {
                trigger.isAlreadyTriggered = false;
                trigger.rssiOutCountStack = 0;
            }
        }
    }

    //endregion

    //region UDP

    private void startUdpReceiver() {
        int port = getResources().getInteger(R.integer.neo_upd_triggering_port);
        try {
            mUdpSocket = new DatagramSocket(null);
            mUdpSocket.setReuseAddress(true);
            mUdpSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            e.printStackTrace();
            mUdpSocket = null;
            return;
        }

        final DatagramSocket socket = mUdpSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                String lastValue = null;
                long lastValueTime = 0;

                while (!socket.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        final String value = new String(packet.getData(), 0, packet.getLength()).trim();
                        long now = System.currentTimeMillis();

                        if (value.equals(lastValue) && now - lastValueTime < UDP_REPEAT_DELAY_MS) {
                            continue;
                        }
                        lastValue = value;
                        lastValueTime = now;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onUdpValue(value);
                            }
                        });
                    } catch (IOException e) {
                        if (!socket.isClosed()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * The value is what SendValueByUDP sends: a keycode, optionally followed by ";timecode" (ms)
     * and ";timestamp" (ms). It fires the infrared trigger with that keycode whose id_zone, when
     * set, is the BLE zone or sub-zone the visitor is in. Non-numeric values (udp_cmd commands) are
     * not for stops.
     */
    private void onUdpValue(String value) {
        String[] fields = value.split(";");
        try {
            int keycode = Integer.parseInt(fields[0].trim());
            int timecode = fields.length > 1 ? Integer.parseInt(fields[1].trim()) : 0;
            long timestamp = fields.length > 2 ? Long.parseLong(fields[2].trim()) : 0;

            for (InfraredTrigger trigger : mInfraredTriggers) {
                if (trigger.keycode == keycode && (trigger.zoneId == null || trigger.zoneId.equals(BleScanService.currentZone) || trigger.zoneId.equals(BleScanService.currentSousZone))) {
                    trigger.timecode = timecode;
                    trigger.timestamp = timestamp;
                    triggerInfrared(trigger);
                    break;
                }
            }
        } catch (NumberFormatException e) {
            Log.d("DEBUG", "UDP value is not a keycode: " + value);
        }
    }

    //endregion
}

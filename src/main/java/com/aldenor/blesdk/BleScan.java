/*
 * Turns zone, beacon and trigger JSON into lookup maps keyed by beacon id, then binds to
 * BleScanService and gives it that data so it can run the scan. startScan checks the Bluetooth
 * permissions, parses the configuration, registers accelerometer and magnetometer listeners and
 * binds the service. Once the service connects, onServiceConnected passes it the timeout and the
 * data, starts its scan and relays its outcome to the caller's callback. Sensor readings keep the
 * static heading and flatness fields current. stopScan unbinds and drops the sensor listeners, and
 * it also runs when Bluetooth turns off or the service reports a start error.
 */
package com.aldenor.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.aldenor.blesdk.model.BadgageTrigger;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.PortailTrigger;
import com.aldenor.blesdk.model.SousZoneTrigger;
import com.aldenor.blesdk.model.Triggers;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanBadgage;
import com.aldenor.blesdk.model.scan.ScanPortail;
import com.aldenor.blesdk.model.scan.ScanSousZone;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BleScan implements SensorEventListener
{

	public static enum ACTION 
	{
		AREA_CHANGE,
		ENTERING_SUBAREA,
		LEAVING_SUBAREA,
		BADGING_DEVICE,
		DEBADGING_DEVICE,
		SITE_EXIT,
		SITE_ENTER
	};
	
	private static String TAG = "BLeScan";

	public static String BROADCAST_ACTION_FILTER = "LeScanService";
	public static String INTENT_EXTRA_TRIGGER_ACTION = "INTENT_EXTRA_TRIGGER_ACTION";
	public static String INTENT_EXTRA_TRIGGER_ID = "INTENT_EXTRA_TRIGGER_ID";
	public static String INTENT_EXTRA_BEACON_ID = "INTENT_EXTRA_BEACON_ID";
	public static String INTENT_EXTRA_BEACON_UUID = "INTENT_EXTRA_BEACON_UUID";
	public static String INTENT_EXTRA_BEACON_RSSI = "INTENT_EXTRA_BEACON_RSSI";
	public static String INTENT_EXTRA_BEACON_MAJOR = "INTENT_EXTRA_BEACON_MAJOR";
	public static String INTENT_EXTRA_BEACON_MINOR = "INTENT_EXTRA_BEACON_MINOR";
	public static String INTENT_EXTRA_BEACON_ADDRESS = "INTENT_EXTRA_BEACON_ADDRESS";
	public static String INTENT_EXTRA_DEBUG_MESSAGE = "INTENT_EXTRA_DEBUG_MESSAGE";
	
	private Context mContext;
	/**
	 * Raw JSON strings, kept unparsed until startScan, so malformed input is reported there rather
	 * than in the constructor.
	 */
	private String TRIGGERS = null;
	private String BEACONS = null;
	private String ZONES = null;

	/**
	 * Replaced wholesale by the parse result, which is null when the zones JSON is null.
	 */
	private List<Zone> mZones = new ArrayList<Zone>();
	private List<Beacon> mBeacons;

	/**
	 * Beacon id to scan object; these maps are never cleared, so a second startScan adds to them
	 * or overwrites entries with the same ids.
	 */
	private HashMap<String, ScanBadgage> mMappingBeaconBadgages = new HashMap<String, ScanBadgage>();
	private HashMap<String, ScanPortail> mMappingBeaconPortails = new HashMap<String, ScanPortail>();
	private HashMap<String, ScanSousZone> mMappingBeaconSousZones = new HashMap<String, ScanSousZone>();

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagnetometer;

	/**
	 * Latest raw readings; orientation is computed only after both flags are set, i.e. once each
	 * sensor has reported at least once.
	 */
	private float[] mLastAccelerometer = new float[3];
	private float[] mLastMagnetometer = new float[3];
	private boolean mLastAccelerometerSet = false;
	private boolean mLastMagnetometerSet = false;

	private float[] mR = new float[9];
	private float[] mOrientation = new float[3];
	/**
	 * Static, so the values are shared by every instance and stay 0 and false until both sensors
	 * have reported.
	 */
	public static float mCurrentDegree = 0f;
	public static boolean isHorizontal = false;
	
	private BleScanServiceCallBack mCallBack;
	private BleScanService bleScanService;
	/**
	 * Kept here so a value set before the service binds is still applied in onServiceConnected.
	 */
	private int timeoutBleScannedRecently = 0;
	
	
	/**
	 * 
	 * @param context
	 * @param zones zones JSON
	 * @param triggers triggers JSON
	 * @param beacons beacons JSON
	 * @param timeoutBleScannedRecently timeout passed to the scan service, also settable later with setTimeoutBleScannedRecently
	 */
	public BleScan(Context context, String zones, String triggers, String beacons, int timeoutBleScannedRecently)
	{
		mContext = context;
		ZONES = zones;
		TRIGGERS = triggers;
		BEACONS = beacons;
		this.timeoutBleScannedRecently = timeoutBleScannedRecently;

		// getDefaultSensor returns null on a device lacking that sensor.
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		try {
			// Registration failures are only printed, so construction never fails because of them.
			mContext.registerReceiver(receiverBluetooth, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only STATE_OFF is handled: scanning stops, and nothing here restarts it when Bluetooth comes
	 * back on.
	 */
	private final BroadcastReceiver receiverBluetooth = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
			{
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state)
				{
				case BluetoothAdapter.STATE_OFF:
					Log.e(TAG, "BluetoothAdapter.STATE_OFF");
					stopScan();
					break;
				}
			}
		}
	};

	/**
	 * Start Scanning Zones
	 * 
	 * @param callBack : notified of scan start success or error and of scan service destruction
	 */
	public void startScan(final BleScanServiceCallBack callBack)
	{
		// Stored before the checks so later outcomes from the service can be relayed through the
		// connection callbacks.
		mCallBack = callBack;
		
		// Check required permission
		PackageManager pm = mContext.getPackageManager();
		int hasPermBle = pm.checkPermission(android.Manifest.permission.BLUETOOTH, mContext.getPackageName());
		int hasPermBleAmin = pm.checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN, mContext.getPackageName());
		
		if(hasPermBle == PackageManager.PERMISSION_GRANTED && hasPermBleAmin == PackageManager.PERMISSION_GRANTED)
		{
			// On a parse failure neither the sensors nor the service are touched, so no stopScan
			// is needed.
			if (!initConfigurationTriggering()) 
			{
				if(mCallBack != null)
				{
					callBack.onErrorStartScan("Error during parsing topology config file");
				}	
			}
			else 
			{
				mSensorManager.registerListener(this, mAccelerometer,
						SensorManager.SENSOR_DELAY_NORMAL);
				mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
				
				Intent intent = new Intent(mContext, BleScanService.class);
				// BIND_AUTO_CREATE creates the service if needed; the scan itself starts later in
				// onServiceConnected, so returning from here does not mean scanning has begun.
				mContext.bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			if(mCallBack != null)
			{
				callBack.onErrorStartScan("Error BLUETOOTH and BLUETOOTH_ADMIN permissions required");
			}
		}
	}

	public void stopScan()
	{
		try {
			// unbindService throws when not bound, for example on a second stopScan; the remaining
			// statements in this try are then skipped.
			mContext.unbindService(myConnection);
			// unbindService calls no onServiceDisconnected, so the service is let go here.
			bleScanService = null;
			mSensorManager.unregisterListener(this, mAccelerometer);
			mSensorManager.unregisterListener(this, mMagnetometer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Compared by identity with the sensor objects fetched in the constructor.
		if (event.sensor == mAccelerometer)
		{

			System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);

			mLastAccelerometerSet = true;
		} else if (event.sensor == mMagnetometer)
		{
			System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);

			mLastMagnetometerSet = true;
		}
		if (mLastAccelerometerSet && mLastMagnetometerSet)
		{
			SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
			SensorManager.getOrientation(mR, mOrientation);
			float azimuthInRadides = mOrientation[0];
			// Maps the azimuth into [0, 360): -π/2 rad gives -90 + 360 = 270, and π/4 gives 45 +
			// 360 = 405, then 405 % 360 = 45.
			float azimuthInDegress = (float)(Math.toDegrees(azimuthInRadides) + 360) % 360;
			// Negated, so the stored heading lies in (-360, 0]; 45 degrees becomes -45.
			mCurrentDegree = -azimuthInDegress;
			
			// pitch below 1 rad counts as lying flat
			if(Math.abs(mOrientation[1])< 1.0f){
				isHorizontal = true;
			}else{
				isHorizontal = false;
			}
			
		}

	}

	 /**
	  * Gives the service its data and starts its scan on connection; onServiceDisconnected clears
	  * the reference when the connection to the service is lost.
	  */
	 private ServiceConnection myConnection = new ServiceConnection() { 
		   
		  public void onServiceConnected(ComponentName className, IBinder binder) { 
		   Log.d(TAG, "service ble connected"); 
		   // The binder must be BleScanService.ServiceBinder or this cast throws.
		   bleScanService = ((BleScanService.ServiceBinder) binder).getService();
		   // Set before setData and startScan so the scan begins with the current timeout.
		   bleScanService.setTimeoutBleScannedRecently(timeoutBleScannedRecently);
		   //sending data to BLE scan service provides all data necessary for the scan
		   bleScanService.setData(mZones, mBeacons, mMappingBeaconBadgages, mMappingBeaconPortails, mMappingBeaconSousZones);
		   //start scanning
		   bleScanService.startScan(new BleScanServiceCallBack() {
			   
			@Override
			public void onSuccessStartScan() 
			{
				if(mCallBack != null) 
				{
					mCallBack.onSuccessStartScan();
				}
				
			}
			
			@Override
			public void onErrorStartScan(String message) 
			{
				// Unbinds and drops the sensors before the caller hears of the error.
				stopScan();
				
				if(mCallBack != null) 
				{
					mCallBack.onErrorStartScan(message);
				}
			}
			
			@Override
			public void onScanServiceDestroyed() 
			{
				if(mCallBack != null) 
				{
					mCallBack.onScanServiceDestroyed();
				}
			}
		});
		  } 
		   
		  public void onServiceDisconnected(ComponentName className) { 
		   Log.d(TAG, "service ble disconnected");
		   bleScanService = null;
		  } 
		 }; 


	/**
	 * Applies immediately to a bound service and is also stored for the next binding.
	 */
	public void setTimeoutBleScannedRecently(int timeoutBleScannedRecently)
	{
		if(bleScanService != null)
		{
			bleScanService.setTimeoutBleScannedRecently(timeoutBleScannedRecently);
		}
		
		BleScan.this.timeoutBleScannedRecently = timeoutBleScannedRecently;
	}
	/**
	 * Returns false only on a JsonParseException; triggers without beacon configuration are
	 * skipped. A badge trigger is keyed by its single beacon id, while a portal or sub-zone object
	 * is shared by all of its beacon ids.
	 */
	private boolean initConfigurationTriggering()
	{

		// A null JSON string makes Gson return null, so mZones and mBeacons may be null.
		// Malformed JSON returns false, so startScan reports the parsing error.
		Triggers triggers;
		try {
			mZones = new Gson().fromJson(ZONES, new TypeToken<ArrayList<Zone>>()
			{
			}.getType());

			mBeacons = new Gson().fromJson(BEACONS, new TypeToken<ArrayList<Beacon>>()
			{
			}.getType());

			triggers = new Gson().fromJson(TRIGGERS, Triggers.class);
		} catch (JsonParseException e) {
			return false;
		}
		// Null trigger JSON leaves the maps as they are and still returns true, so the scan starts
		// with no triggers.
		if (triggers != null)
		{
			if(triggers.getBadgages() != null) 
			{
				for (BadgageTrigger badgage : triggers.getBadgages())
				{
					if(badgage.getConfigBeacon() != null) 
					{
						// Each scan object gets the full parsed beacon list, which may be null.
						ScanBadgage b = new ScanBadgage(badgage, mBeacons);
						mMappingBeaconBadgages.put(badgage.getConfigBeacon().getIdBeacon(), b);
					}
				}
			}

			if(triggers.getPortails() != null)
			{
				for (PortailTrigger portail : triggers.getPortails())
				{
					if(portail.getConfigBeacons() != null) 
					{
						ScanPortail p = new ScanPortail(portail, mBeacons);
						for (BeaconConfig configBeacon : portail.getConfigBeacons())
						{
							// A portal configured with beacons A and B maps both A and B to the
							// same ScanPortail p.
							mMappingBeaconPortails.put(configBeacon.getIdBeacon(), p);
						}
					}
					
				}
			}

			if(triggers.getSousZones() != null)
			{
				for (SousZoneTrigger sousZone : triggers.getSousZones())
				{
					if(sousZone.getConfigBeacons() != null) 
					{
						ScanSousZone sz = new ScanSousZone(sousZone, mBeacons);
						for (BeaconConfig configBeacon : sousZone.getConfigBeacons())
						{
							// A beacon id listed in two sub-zones ends up mapped to the later one.
							mMappingBeaconSousZones.put(configBeacon.getIdBeacon(), sz);
						}
					}
				}
			}
		}
		
		return true;

	}
	
	public boolean isBleScannedRecently() {
		
		// False until the service connects and again after stopScan or an unexpected disconnect.
		return bleScanService != null ? bleScanService.isBleScannedRecently() : false;
		
	}
}

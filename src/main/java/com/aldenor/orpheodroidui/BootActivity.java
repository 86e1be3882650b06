/*
 * Decides on every start-up whether the app can go straight to content loading or must first get
 * its configuration by scanning a QR code, applying device-policy and optional Bluetooth steps on
 * the way. onResume either starts the BLE triggering flow or calls checkPermissionsAndLoadData
 * directly. The BLE flow fetches or recalls zones, beacons and triggers, then starts a BleScan,
 * and reaches checkPermissionsAndLoadData only after the scan starts or its error popup is
 * confirmed. checkPermissionsAndLoadData applies admin, device-owner and lock-task settings,
 * possibly detouring through the system admin-activation screen. loadData then reads the stored
 * application id and server URI. If either is missing, or a scan is forced, the camera opens; a
 * readable QR code's JSON is persisted and startNextActivity hands over to a loading activity.
 */
package com.aldenor.orpheodroidui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.service.BleScanServiceCallBack;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidui.admin.DeviceAdmin;
import com.aldenor.orpheodroidui.menu.trigger.api.TriggeringRS;
import com.aldenor.orpheodroidutils.Connection;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>BootActivity</h1>
 * This activity run on each boot of the application
 * If no QR code have been flashed, it will request it.
 */
public class BootActivity extends Activity implements QRCodeReaderView.OnQRCodeReadListener {
	/**
	 * Set from the FORCE_SHOW_QRCODE intent extra. When true, loadData opens the scanner even if
	 * an application id and server URI are already stored.
	 */
	private boolean displayQRCode = false;
	
	/**
	 * onActivityResult matches this request code, so it must stay distinct from the permission
	 * request codes below.
	 */
	private static final int ACTIVATION_REQUEST_ADMIN = 47; // identifies our request id

	private LinearLayout qrcodeLayout;
	private QRCodeReaderView qrCodeReaderView;
	private DevicePolicyManager devicePolicyManager;
    private ComponentName deviceAdmin;
    /**
     * Created in loadData. onQRCodeRead writes through it, which works because the scanner is only
     * started from loadData or from the camera-permission result that follows it.
     */
    private IDataPersistence dataPersistence;

    /**
     * Request codes routed back through onRequestPermissionsResult. The write-settings code is
     * also used with startActivityForResult on Android 6 and later, so onActivityResult handles it
     * too.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 684;
    private final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 685;
    private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 654;
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 655;
    private final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 656;

    /**
     * Kept in a field so the nested response listeners in initBleScan reuse the same project id
     * for all three requests.
     */
    private String triggeringRSProjectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_layout);
		qrcodeLayout = (LinearLayout) findViewById(R.id.qrcode_layout);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6 write-settings is granted on the system's own screen, not by a runtime
            // request; it is asked for only where setBrightness writes (neo), see onActivityResult.
            if (Settings.System.canWrite(this)) {
                setBrightness();
            } else if (getResources().getBoolean(R.bool.neo)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            // Below Android 6, WRITE_SETTINGS is checked as an ordinary permission. The answer
            // returns to onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_SETTINGS},
                    MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
        } else {
            setBrightness();
        }

		if (getIntent() != null) {
			displayQRCode = getIntent().getBooleanExtra("FORCE_SHOW_QRCODE", false);
		}

		// Check admin policy
		devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Both values are read by checkPermissionsAndLoadData and activatePolicyAdministration.
		// These only run later from onResume, so the values are ready in time.
		deviceAdmin = DeviceAdmin.getComponentName(this);
	}

	/**
	 * Applies the configured brightness percentage to the system setting on a 0 to 255 scale and
	 * to this window on a 0.0 to 1.0 scale. Only values 1 to 99 pass the outer check. For 50,
	 * luminosity is 0.5f and luminosity255 is 50*255/100 = 127 after integer division. Errors from
	 * the settings write are caught and printed, so boot continues.
	 */
	private void setBrightness(){
        int luminos = getResources().getInteger(R.integer.neo_brigthness);
        if (getResources().getBoolean(R.bool.neo) && luminos > 0 && luminos < 100) {
            System.out.println("luminos "+luminos);
            if (luminos > 0 && luminos <= 100) {
                float luminosity =  luminos / 100.0f;
                int luminosity255 = (luminos * 255) / 100;
                System.out.println("luminosity255 "+luminosity255);
                System.out.println("luminosity "+luminosity);
                try {
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, luminosity255);
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.screenBrightness = luminosity;
                    getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("DEBUG","onRequestPermissionsResult requestCode : "+requestCode);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && checkBlePermissions()) {
                    initBleScan();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_BLUETOOTH: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && checkBlePermissions()) {
                    initBleScan();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && checkBlePermissions()) {
                    initBleScan();
                }
                return;
            }
            // A camera refusal only logs, so no scanner is shown until the boot flow runs again
            // and loadData asks anew.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("DEBUG","PERMISSION_GRANTED");
                    startScan();
                } else {
                    Log.e("DEBUG","!PERMISSION_GRANTED");
                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS : {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("DEBUG","PERMISSION_GRANTED");
                    setBrightness();
                } else {
                    Log.e("DEBUG","!PERMISSION_GRANTED");
                }
                return;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground. onResume reruns the
        // whole boot flow, which reopens the camera if it is still needed.
        stopScan();
    }

	@Override
	protected void onResume() {
		super.onResume();
        Log.d("DEBUG","onResume BootActivity");

		// With the BLE SDK enabled, loading waits for the BLE flow. checkPermissionsAndLoadData is
		// then reached only from startBleScan's success callback or from the OK button of the
		// error popup.
		if(getResources().getBoolean(R.bool.ble_use_sdk)){
            if(checkBlePermissions()){
                initBleScan();
            } else {
                // Each missing permission is requested separately. The answers come back through
                // onRequestPermissionsResult, which calls initBleScan once all of them are
                // granted.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH},
                            MY_PERMISSIONS_REQUEST_BLUETOOTH);
                }
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.BLUETOOTH_ADMIN)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.BLUETOOTH_ADMIN},
                            MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN);
                }
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                }
            }
        }
        else {
            checkPermissionsAndLoadData();
        }
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When both flags are set, losing window focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, so
        // a system dialog that took focus is dismissed.
        if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button) && !hasFocus) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    /**
     * The lock-task calls used below exist from API 21, which is what this annotation declares.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void checkPermissionsAndLoadData (){
        boolean neo_admin = getResources().getBoolean(R.bool.neo_admin);
        boolean neo_owner = getResources().getBoolean(R.bool.neo_owner);
        boolean neo_kiosk_mode = getResources().getBoolean(R.bool.neo_kiosk_mode);

        // Marker files in the app's external files directory switch off the configured admin,
        // owner and kiosk settings without changing resources. Only whether each file exists is
        // checked, not its content.
        File removeAdmin = new File(getExternalFilesDir(null) + "/remove_admin");
        if(removeAdmin.exists()){
            neo_admin = false;
        }

        File removeOwner = new File(getExternalFilesDir(null) + "/remove_owner");
        if(removeOwner.exists()){
            neo_owner = false;
        }

        File removeKiosk = new File(getExternalFilesDir(null) + "/remove_kiosk");
        if(removeKiosk.exists()){
            neo_kiosk_mode = false;
        }

        // Lock-task and owner changes happen only when this app is both an active admin and the
        // device owner; otherwise only the admin step below applies. Kiosk mode on pins the task
        // to this package, while kiosk off or giving up ownership stops any lock task. Each
        // stopLockTask call is wrapped so an exception does not break boot.
        if (devicePolicyManager.isAdminActive(deviceAdmin)) {
            if (devicePolicyManager.isDeviceOwnerApp(getPackageName())) {
                if (!neo_kiosk_mode) {
                    try{
                        stopLockTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Allow-listing this package for lock task comes before startLockTask pins the
                    // task.
                    String[] packages = {getPackageName()};
                    devicePolicyManager.setLockTaskPackages(deviceAdmin, packages);
                    startLockTask();
                }
                if(!neo_owner){
                    devicePolicyManager.clearDeviceOwnerApp(getPackageName());
                    try{
                        stopLockTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // If admin is wanted but not active, the system activation screen opens and loading
        // resumes from onActivityResult. If admin is not wanted, any active admin is removed
        // before loading.
        if(neo_admin){
            if (!devicePolicyManager.isAdminActive(deviceAdmin)) {
                activatePolicyAdministration();
            } else {
                loadData();
            }
        } else {
            if (devicePolicyManager.isAdminActive(deviceAdmin)) {
                try{
                    stopLockTask();
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                devicePolicyManager.removeActiveAdmin(deviceAdmin);
            }
            loadData();
        }
	}

    private void loadData(){
        // Created on every call, so each pass reads the currently stored values. For example,
        // after a scan has saved both the application id and the server URI, the next pass goes
        // straight to startNextActivity unless FORCE_SHOW_QRCODE was set.
        dataPersistence = new DataFilesPersistence(this);
        String applicationID = dataPersistence.getApplicationId();
        String serverURI = dataPersistence.getServerURI();
        Log.e("DEBUG","applicationID "+applicationID);
        Log.e("DEBUG","serverURI "+serverURI);

        if (applicationID == null || serverURI == null || displayQRCode) {
            Log.e("DEBUG","ask camera permissions");
            // When camera permission is missing it is requested, and on grant
            // onRequestPermissionsResult calls startScan.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                startScan();
            }
        } else {
            Log.e("","startNextActivity");
            startNextActivity();
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("DEBUG", "requestCode "+requestCode);
        Log.d("DEBUG", "resultCode "+resultCode);

		switch (requestCode) {
			// On success, checkPermissionsAndLoadData runs again, now finds the admin active and
			// reaches loadData. A refusal closes the activity, since loading needs admin when
			// neo_admin is on.
			case ACTIVATION_REQUEST_ADMIN: // If the request code match with the
											// id of our request
				if (resultCode == RESULT_OK) {
					Log.d("DEBUG", "Administration enabled!"); // If the user
																// made correctly
																// the admin
																// activation
					checkPermissionsAndLoadData();
				} else {
					Log.d("DEBUG", "Administration enable FAILED!"); // If there
																		// is an
																		// error
					finish();
				}
				return;
			case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS: // back from the system's write-settings screen
				// Whatever the result code, brightness is applied only if write access is now
				// held.
				if (Settings.System.canWrite(this)) {
					setBrightness();
				}
				return;
			default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
		}
	}

    /**
     * Opens the system screen asking the user to enable deviceAdmin as a device administrator,
     * showing the explanation text there. The outcome arrives in onActivityResult under
     * ACTIVATION_REQUEST_ADMIN.
     */
    private void activatePolicyAdministration()
    {
        // Launch the activity to have the user enable our admin.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Admin right permission");
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_PACKAGE_NAME, getPackageName());

        startActivityForResult(intent, ACTIVATION_REQUEST_ADMIN);
    }

	/**
	 * Start next activity.
	 */
	private void startNextActivity() {
		// The full_download_content flag chooses FullLoadingActivity or LoadingActivity. Either
		// one is started in a cleared task and this activity finishes, so back does not return to
		// the boot screen.
		if (getResources().getBoolean(R.bool.full_download_content)) {
			Intent intent = new Intent(this, FullLoadingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Start QR code scanning.
	 */
	private void startScan() {
		// The scanner view is inflated into qrcodeLayout only on the first call. Later calls, such
		// as after onPause stopped the camera, just restart the preview, which autofocuses every
		// 2000 ms.
		if (qrCodeReaderView == null) {
			View content = getLayoutInflater().inflate(R.layout.qrcode_view, qrcodeLayout, true);
			qrCodeReaderView = (QRCodeReaderView) content.findViewById(R.id.qrcode_qrdecoderview);
			qrCodeReaderView.setOnQRCodeReadListener(this);
			// Use this function to enable/disable decoding
            qrCodeReaderView.setQRDecodingEnabled(true);
			// Use this function to change the autofocus interval
			qrCodeReaderView.setAutofocusInterval(2000L);
			// Use this function to set back camera preview
			qrCodeReaderView.setBackCamera();
		}
		qrCodeReaderView.startCamera();
	}

	private void stopScan() {
		if (qrCodeReaderView != null)
			qrCodeReaderView.stopCamera();
	}

	@Override
	public void onQRCodeRead(String contents, PointF[] points) {
		// Expects a JSON object. Each of publicationUUID, projectUUID and serverURI is saved only
		// when present, so a code with just projectUUID keeps any previously stored server URI.
		// Text that is not JSON is ignored and scanning goes on. Any parsed object, even one
		// without these keys, moves on to startNextActivity.
		if (contents != null) {
			Log.e("DEBUG", "contents = " + contents);

			try {
				JSONObject json = new JSONObject(contents);
				if (json.has("publicationUUID")) {
					String publicationUUID = json.getString("publicationUUID");
					dataPersistence.saveVersionID(publicationUUID);
				}
				if (json.has("projectUUID")) {
					String projectUUID = json.getString("projectUUID");
					dataPersistence.saveApplicationID(projectUUID);
				}
				if (json.has("serverURI")) {
					String serverURI = json.getString("serverURI");
					dataPersistence.saveServerURI(serverURI);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			startNextActivity();

		}
	}
	
	private boolean checkBlePermissions(){
        // True only when the ble resource flag is on and fine location, BLUETOOTH and
        // BLUETOOTH_ADMIN are all granted.
        return getResources().getBoolean(R.bool.ble) && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_ADMIN)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void initBleScan() {
        // Only available since android 5.0 (api 21)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Online, the three configurations are fetched in sequence, each request started from
            // the previous one's listener: zones, then beacons, then triggers for platform
            // android. Only when all three have arrived are they cached and the scan started.
            if(Connection.isInternetConnected(this)){
                triggeringRSProjectId = getResources().getString(R.string.ble_triggering_rs_project_id);
                // An empty ble_triggering_rs_project_id falls back to application_id.
                if (triggeringRSProjectId == null || triggeringRSProjectId.length() <= 0) {
                    triggeringRSProjectId = getResources().getString(R.string.application_id);
                }

                TriggeringRS.getInstance(BootActivity.this, triggeringRSProjectId).getZones(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        final String zones = response.toString();
                        TriggeringRS.getInstance(BootActivity.this, triggeringRSProjectId).getBeacons(new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                final String beacons = response.toString();
                                TriggeringRS.getInstance(BootActivity.this, triggeringRSProjectId).getTriggers("android", new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        String triggers = response.toString();
                                        // Save all config in case we cannot access server
                                        SharedPreferences mPrefs = getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE,Context.MODE_PRIVATE);
                                        SharedPreferences.Editor prefsEditor = mPrefs.edit();
                                        prefsEditor.putString("ble_triggering_zones", zones);
                                        prefsEditor.putString("ble_triggering_beacons", beacons);
                                        prefsEditor.putString("ble_triggering_triggers", triggers);
                                        // commit writes synchronously, so the cache is stored
                                        // before the scan starts.
                                        prefsEditor.commit();
                                        startBleScan(zones, triggers, beacons);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // Offline, the last cached JSON strings are used. If any of the three was never
                // saved, the error popup appears instead.
                SharedPreferences mPrefs = getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE,Context.MODE_PRIVATE);
                String zones = mPrefs.getString("ble_triggering_zones", null);
                String beacons = mPrefs.getString("ble_triggering_beacons", null);
                String triggers = mPrefs.getString("ble_triggering_triggers", null);
                if(zones == null || beacons == null || triggers == null){
                    onBleScanError("Unable to recover bluetooth triggering config");
                } else {
                    startBleScan(zones, triggers, beacons);
                }
            }
        } else {
            onBleScanError("Need Android > 5 in order to use bluetooth triggering");
        }
    }

    private void startBleScan(String zones, String triggers, String beacons){
        // The argument order is zones, triggers, beacons, and both callers follow it. The BleScan
        // is stored on OrpheoApplication, so it stays reachable after this activity finishes.
        BleScan mBleScan = new BleScan (getApplicationContext(), zones, triggers, beacons, getResources().getInteger(R.integer.ble_triggering_timeout_ble_recently_scanned));
        OrpheoApplication.BleScan = mBleScan;
        mBleScan.startScan(new BleScanServiceCallBack() {
            @Override
            public void onSuccessStartScan () {
                Log.d("DEBUG", "OK ! mBleScan an OK");
                checkPermissionsAndLoadData();
            }
            @Override
            public void onErrorStartScan (String error) {
                onBleScanError("ERROR ! unable to start scan : " + error);
            }
            @Override
            public void onScanServiceDestroyed () {
                // The end of the service is only logged; no new scan is started here.
                Log.w("DEBUG", "WARNING ! service is finished, please restart a new one");
            }
        });
    }

    /**
     * Shows the error with a single OK button. OK continues boot through
     * checkPermissionsAndLoadData, so a BLE failure does not block loading content. The cancel
     * handler does nothing, and its button is hidden.
     */
    private void onBleScanError(String error){
        Log.e("DEBUG", error);
        Popup popup = new Popup(this);
        popup.setOKText(getString(R.string.ui_ok));
        popup.hideCancelButton();
        popup.show(null, error, new Popup.IPopupButtonListener() {
            @Override
            public void onOk() {
                checkPermissionsAndLoadData();
            }
            @Override
            public void onCancel() {
            }
        });
    }
}

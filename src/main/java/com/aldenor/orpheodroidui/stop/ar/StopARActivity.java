/*
 * Overlays labels for a fixed set of points of interest on the back-camera preview, placing them
 * from the device's rotation and the user's position. onCreate builds the projection matrix from
 * the camera's vertical view angle and screen ratio, adds the hidden labels to the container and
 * stores them in the application object. Location broadcasts fill GPSUserLocation and call
 * updatePlacesOfInterestCoordinates, which converts the user to ECEF, sorts and filters the points
 * and rebuilds enuVectors. Rotation-vector events then call updateEcefCoordinates, which projects
 * each point through projection times rotation into pixels. onResume and onPause pair the sensor,
 * orientation, camera and receiver registrations.
 */
package com.aldenor.orpheodroidui.stop.ar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("NewApi")
public class StopARActivity extends ActionBarActivity implements SensorEventListener,
		View.OnClickListener, DialogInterface.OnClickListener {

	private static String TAG = "MainActivity";

	/*
	 * ROTATION MATRICE 4x4
	 * ROTATION VECTOR
	 * MATRICE DE PROJECTION,
	 * VECTOR
	 * ARRAYLIST DES VECTEUR RESULTATS
	 */
	private float[] ecefUserLocation;
	/**
	 * Set only by the location receiver; while it is null, getEnu returns a zero vector.
	 */
	private Location GPSUserLocation;
	/**
	 * A 4x4 matrix, so that android.opengl.Matrix can multiply it with projectionMatrix.
	 */
	private float[] rotationMatrix = new float[16];
	/**
	 * Allocated with 16 entries in onCreate, and lowPass writes only the first input.length of
	 * them, so the others stay zero.
	 */
	private float[] rotationVector;
	private float[] projectionMatrix;
	private float[] sZVector;
	/**
	 * Rebuilt on each location update. While it is empty, updateEcefCoordinates places nothing, so
	 * labels can appear only after the first location arrives.
	 */
	public ArrayList<float[]> enuVectors;

	private SensorManager mSensorManager;
	private Camera backCamera;
	private CameraView arView;

	/**
	 * Shown in onCreate and dismissed by the first location update, or by its Ok button.
	 */
	ProgressDialog gpsProgressDialog;
	/**
	 * True until a location broadcast with extras arrives; the progress dialog is dismissed only
	 * once this is false.
	 */
	Boolean requestGPS;
	float oldCompass, newCompass;
	float correctedCompass;
	/**
	 * Label rotation in degrees, derived from the device orientation and passed to each label with
	 * its screen coordinates.
	 */
	private double degreeOffset;
	OrientationEventListener myOrientationEventListener;
	AlertDialog.Builder information;

	/**
	 * Smoothing weight for lowPass: each step moves the output halfway toward the new input.
	 */
	static final float ALPHA = 0.5f;

	// WGS84 semi-major axis (m)
	private static final double WGS84_A = 6378137;
	// maximum distance for a point of interest to stay displayed
	private static final double D_FILTER = 500000000;

	// WGS84 first eccentricity
	private static final double WGS84_E = 8.1819190842622e-2;

	OrpheoActionBar actionBar;

	/**
	 * When both neo flags are set, losing window focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS,
	 * which closes the system dialogs that took the focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (getResources().getBoolean(R.bool.neo)) {
			if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
				if (!hasFocus) {
					Intent closeDialog = new Intent(
							Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					sendBroadcast(closeDialog);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts with the translated default title. The stop's own title replaces it once the tour
		// loads.
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager
				.getInstance(getApplicationContext())
				.getTranslationForDefaultLocale("title_ar"));
		actionBar.hideHome();


		Intent intent = getIntent();
		final String tourId = intent.getExtras().getString("tour");
		final String stopId = intent.getExtras().getString("stop");
		DataFilesPersistence dataPersistence = new DataFilesPersistence(this);
		// If no stop id matches, the translated title stays. If several match, the last one wins.
		dataPersistence.getTourById(tourId, new PersistenceHandler() {
			@Override
			public void onSuccessLoadTour(Tour tour) {
				for(Stop stop : tour.getStopList()){
					if(stop.getId().equals(stopId)){
						actionBar.setTitle(stop.getTitle());
					}
				}
			}
		});


		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		Log.e(TAG, "onCreate");

		// Initialisation du vecteur de coordonnées de la caméra
		sZVector = new float[4];
		sZVector[0] = 1.0f;
		sZVector[1] = 1.0f;
		sZVector[2] = 0.0f;
		sZVector[3] = 0.0f;

		// Création des matrices et vecteurs
		rotationVector = new float[16];
		projectionMatrix = new float[16];
		ecefUserLocation = new float[3];
		enuVectors = new ArrayList<float[]>();

		// The layout must be set before initializeCamera, because it looks up R.id.container to
		// add the preview.
		setContentView(R.layout.stop_ar);

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		initializeCamera();

		GPSUserLocation = null;

		PackageManager packageManager = this.getApplicationContext().getPackageManager();
		// No GPS on the device, or location turned off: the user is told (the first message closes this screen).
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
			buildAlertMessageDeviceHasNoGps();
		} else if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			buildAlertMessageNoGps();
		}

		// Stays on screen until updatePlacesOfInterestCoordinates runs with requestGPS false. Its
		// Ok button only dismisses it.
		gpsProgressDialog = new ProgressDialog(this);
		gpsProgressDialog.setMessage(TranslationManager
				.getInstance(getApplicationContext())
				.getTranslationForDefaultLocale("stop_ar_location_null"));

		gpsProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		gpsProgressDialog.show();

		information = new AlertDialog.Builder(this);
		information
				.setMessage(
						TranslationManager
								.getInstance(getApplicationContext())
								.getTranslationForDefaultLocale("stop_ar_notice"))
				.setCancelable(false)
				.setPositiveButton(
						TranslationManager
								.getInstance(getApplicationContext())
								.getTranslationForDefaultLocale("ui_ok"),
						null);
		information.create();


		requestGPS = true;

		// The points are fixed in code and are not read from the tour loaded above.
		ArrayList<PointOfInterest> pois = new ArrayList<>();
		pois.add(new PointOfInterest("Crat\u00e8re Magne", -21.2235955410357, 55.7133239442023, 2140.0, this));
		pois.add(new PointOfInterest("Puy mi-C\u00f4te", -21.2298703309122, 55.7062083274815, 2308.0, this));
		pois.add(new PointOfInterest("Crat\u00e8re Dolomieu", -21.2401998204773, 55.7164724922568, 2521.0, this));
		pois.add(new PointOfInterest("Crat\u00e8re Bory", -21.2430993852778, 55.707190510206, 2621.0, this));
		pois.add(new PointOfInterest("La Chapelle de Rosemont", -21.2337776856616, 55.6992786022583, 2260.0, this));
		pois.add(new PointOfInterest("Formica L\u00e9o", -21.2238790745578, 55.6921182833691, 2218.0, this));
		pois.add(new PointOfInterest("Crat\u00e8re Caubet", -21.2486732624009, 55.6998486384935, 2343.0, this));
		pois.add(new PointOfInterest("Rempart du Tremblet", -21.2703405659988, 55.6855893840987, 2100.0, this));

		OrpheoApplication app = ((OrpheoApplication) getApplication());

		// Without a back camera there is no preview to place the labels on, so the activity closes.
		if (backCamera == null) {
			// Without a camera, the code that needs its parameters below never runs.
			finish();
			return;
		}
		// The vertical view angle in degrees is used as fovy. The ratio is width over height in
		// the current rotation, for example 1920/1080 ≈ 1.78.
		float vFOV = backCamera.getParameters().getVerticalViewAngle();
		float ratio = (float) (getScreenWidth() / getScreenHeight());
		// The near and far planes are 0.25 and 50000, so points up to that depth along the view
		// axis fall inside the frustum.
		perspectiveM(projectionMatrix, 0,
				vFOV, ratio, 0.25f,
				50000f);

		// Ajout des labels POI
		FrameLayout mainView = (FrameLayout) findViewById(R.id.container);

		// Each label starts hidden; updateEcefCoordinates shows it once its projected z is
		// negative.
		for(int j = 0; j < pois.size(); j++) {
			PointOfInterest poi = pois.get(j);
			poi.setVisibility(false);
			mainView.addView(poi.label);
			pois.set(j, poi);
		}
		// The list lives in the application object, and every later step reads it from there and
		// stores it back there.
		app.setPois(pois);

		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int i) {
				// Maps the orientation in degrees to a signed offset. For example, 90 gives -90,
				// 270 gives 360 - 270 = 90, and -1 (ORIENTATION_UNKNOWN, reported when the device
				// lies flat) gives 1.
				correctedCompass = i;
				if (!((correctedCompass < 1 && correctedCompass > 0)
						|| (correctedCompass > -1 && correctedCompass < 0))) {
					if (correctedCompass <= 180) {
						degreeOffset = -correctedCompass;
					} else {
						degreeOffset = 360 - correctedCompass;
					}
				}

				// Large and extra-large screen layouts get 90 more degrees. For example,
				// orientation 90 on such a screen gives -90 + 90 = 0.
				boolean is10inches = ((StopARActivity.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
				boolean is7Inches = ((StopARActivity.this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

				if (is10inches || is7Inches) {
					Log.e(TAG, "+ 90Â° degree offset detection");
					degreeOffset += 90;
				} else {
					Log.e(TAG, "+ 0Â° degree offset detection");

				}

			}
		};

		// If orientation can't be detected, finish is requested, but the rest of onCreate still
		// runs.
		if (myOrientationEventListener.canDetectOrientation()) {
			Log.e(TAG, "Can DetectOrientation");
			myOrientationEventListener.enable();
		} else {
			Log.e(TAG, "Can't DetectOrientation");
			this.finish();
		}

		final RelativeLayout main = new RelativeLayout(this);

		RelativeLayout.LayoutParams mainParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mainParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		main.setLayoutParams(mainParams);
	}

	/**
	 * Exponential smoothing. With ALPHA 0.5, input 10 and output 4 give 4 + 0.5 * 6 = 7.
	 */
	public float lowPass(float input, float output) {
		return output + ALPHA * (input - output);
	}

	/**
	 * Updates output in place and returns it. On null it returns input itself, so a first reading
	 * passes through unsmoothed. The loop runs over input's length, so output must be at least
	 * that long.
	 */
	protected float[] lowPass(float[] input, float[] output) {
		if (output == null)
			return input;
		for (int i = 0; i < input.length; i++) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	@Override
	public void onClick(View arg0) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * Undoes what onResume registers. Every call here must be matched there, or the next resume
	 * would register twice or unregister nothing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		myOrientationEventListener.disable();
		arView.stop();
		// The camera is released with its preview, so onResume opens it again in a new one.
		((FrameLayout) findViewById(R.id.container)).removeView(arView);
		// Cleared so that the null check in onResume opens the camera again and adds a new
		// preview.
		backCamera = null;
		unregisterReceiver(receiverLocation);
	}

	/**
	 * Also runs right after onCreate. The preview is already built then, and the null check keeps
	 * a second camera from being opened.
	 */
	@Override
	public void onResume() {
		Log.e(TAG, "onResume");
		super.onResume();

		myOrientationEventListener.enable();

		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
				SensorManager.SENSOR_DELAY_UI);
		if (backCamera == null) {
			initializeCamera();
		}
		registerReceiver(receiverLocation, new IntentFilter(
				TriggerActivity.BROADCAST_ACTION_LOCATION));
	}

	/**
	 * Without the camera feature it does nothing and leaves backCamera null, which makes onCreate
	 * finish.
	 */
	public void initializeCamera() {
		Log.e(TAG, "initialize camera");
		if (checkCameraHardware(getApplicationContext())) {
			backCamera = getCameraInstance();

			arView = new CameraView(this, getApplicationContext(), backCamera);

			FrameLayout mainView = (FrameLayout) findViewById(R.id.container);
			mainView.addView(arView);


		}
	}

	private boolean checkCameraHardware(Context context) {

		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Calls Camera.open on every back-facing index and keeps the last one that opens. Failures are
	 * logged and skipped, so null means that none opened.
	 */
	public Camera getCameraInstance() {
		Camera c = null;
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int numCameras = Camera.getNumberOfCameras();
			for (int i = 0; i < numCameras; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					try {
						c = Camera.open(i);
					} catch (RuntimeException e) {
						Log.e("test camera", "facing back camera not available");
					}
				}
			}
		} catch (Exception e) {
			Log.e("camera exception", "Camera not available");
		}
		return c; // returns null if camera is unavailable
	}

	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * Smooths the rotation vector, turns it into rotationMatrix and then reprojects every label,
	 * so labels move at the SENSOR_DELAY_UI rate.
	 */
	@Override
	public void onSensorChanged(SensorEvent evt) {
		if (evt.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			rotationVector = lowPass(evt.values.clone(),
					rotationVector);
			try {
				SensorManager.getRotationMatrixFromVector(rotationMatrix,
						rotationVector);
			} catch (IllegalArgumentException e) {
				// some devices reject vectors longer than 3 values
				if (rotationVector.length > 3) {
					float[] newVector = { rotationVector[0],
							rotationVector[1], rotationVector[2] };
					SensorManager
							.getRotationMatrixFromVector(rotationMatrix,
									newVector);
				}
			}
			// Runs even when the fallback above was skipped, in which case rotationMatrix keeps
			// its previous contents.
			updateEcefCoordinates();
		}
	}

	/*
	 * Projects each point of interest onto the screen from the device
	 * rotation and the user's GPS location.
	 */
	public void updateEcefCoordinates() {
		// Locals are allocated anew on each sensor event. resultMatrixOffset and
		// resultVectorOffset stay 0.
		float[] mCameraProjection = new float[16];
		int resultMatrixOffset = 0;
		float[] resultVector;
		int resultVectorOffset = 0;
		float[] mVector4D = new float[4];

		// Nothing happens until a location update fills enuVectors. ecefUserLocation is allocated
		// in onCreate, so its null check passes from the start.
		if (enuVectors.isEmpty()) {
		} else if (ecefUserLocation != null) {
			if (projectionMatrix == null) {
			} else {
				// The product is projection times rotation, so each ENU vector is rotated into the
				// device frame first and projected second.
				Matrix.multiplyMM(mCameraProjection, resultMatrixOffset,
						projectionMatrix, 0, this.rotationMatrix, 0);
				if (mCameraProjection != null) {
					ArrayList<PointOfInterest> pois = ((OrpheoApplication) getApplication()).getPois();

					for (int i = 0; i < ((OrpheoApplication) getApplication()).getPois().size(); i++) {

						PointOfInterest poi = pois.get(i);

						// The ENU vector is recomputed from the current location for each point
						// rather than read from enuVectors.
						resultVector = getEnu(((OrpheoApplication) getApplication()).getPois().get(i));

						Matrix.multiplyMV(mVector4D, resultVectorOffset,
								mCameraProjection, resultMatrixOffset,
								resultVector, 0);
						// z is read before the perspective divide. x and y are divided by w to get
						// normalized device coordinates in -1..1.
						float z = mVector4D[2];
						float x = mVector4D[0] / mVector4D[3];
						float y = mVector4D[1] / mVector4D[3];

						// Maps normalized device coordinates to pixels, flipping y because screen
						// y grows downward. For example, x = -0.5 on a width of 1080 gives 0.25 *
						// 1080 = 270, and y = 1 gives 0, the top edge.
						x = (1.0f + x) * 0.5f;
						y = (1.0f + y) * 0.5f;
						x = (float) getScreenWidth() * x;
						y = (float) getScreenHeight() * (1.0f - y);

						// Only points with negative z are placed and shown; all others are hidden.
						if (z < 0.0f) {
							poi.setVisibility(true);
							poi.setCoordinates(x, y, degreeOffset);
							pois.set(i, poi);
							((OrpheoApplication) getApplication()).setPois(pois);
							// Before Honeycomb the preview is invalidated after each placed label
							// so that it redraws.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								arView.invalidate();
							}
						} else {
							poi.setVisibility(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on each location broadcast. It recomputes the user's ECEF position and each point's
	 * distance, sorts by PointOfInterest's ordering, numbers zPosition by sorted index, rebuilds
	 * enuVectors, keeps the points within D_FILTER and stores the list back.
	 */
	public void updatePlacesOfInterestCoordinates() {

		int i;
		ecefUserLocation = ecefCoordinates(GPSUserLocation);
		ArrayList<PointOfInterest> pointsOfInterest = ((OrpheoApplication) getApplication())
				.getPois();

		Log.e("DEBUG","pointsOfInterest.size() " + pointsOfInterest.size());

		for (i = 0; i < pointsOfInterest.size(); i++) {
			PointOfInterest poi = pointsOfInterest.get(i);
			poi.setDistance(GPSUserLocation);
		}

		Collections.sort(pointsOfInterest);

		enuVectors.clear();
		for (int l = 0; l < pointsOfInterest.size(); l++) {
			enuVectors.add(getEnu(pointsOfInterest.get(l)));
			// zPosition is the index after sorting, so the first point in the sort order gets 0.
			pointsOfInterest.get(l).zPosition = l;
			Log.e("z index position",
					Integer.toString(pointsOfInterest.get(l).zPosition));
		}

		// enuVectors was filled before this filter, so it still has one entry for each point,
		// including those dropped here.
		ArrayList<PointOfInterest> temp = (ArrayList<PointOfInterest>) pointsOfInterest
				.clone();
		pointsOfInterest.clear();

		for (i = 0; i < temp.size(); i++) {
			if (temp.get(i).getDistance() <= D_FILTER) {
				pointsOfInterest.add(temp.get(i));
			}
		}
		// The receiver sets requestGPS false before calling this, so any call from a broadcast
		// dismisses the dialog.
		if(!requestGPS) {
			gpsProgressDialog.dismiss();
		}

		((OrpheoApplication) getApplication()).setPois(pointsOfInterest);
	}

	/**
	 * Fills a column-major perspective matrix with fovy in degrees. f is the cotangent of half the
	 * angle: fovy 60 gives 1/tan(30°) ≈ 1.732. Entry 11 is -1, which copies -z into w for the
	 * divide.
	 */
	public void perspectiveM(float[] m, int offset, float fovy, float aspect,
			float zNear, float zFar) {
		float f = 1.0f / (float) Math.tan(fovy * (Math.PI / 360.0f));
		float rangeReciprocal = 1.0f / (zNear - zFar);

		m[offset + 0] = f / aspect;
		m[offset + 1] = 0.0f;
		m[offset + 2] = 0.0f;
		m[offset + 3] = 0.0f;

		m[offset + 4] = 0.0f;
		m[offset + 5] = f;
		m[offset + 6] = 0.0f;
		m[offset + 7] = 0.0f;

		m[offset + 8] = 0.0f;
		m[offset + 9] = 0.0f;
		m[offset + 10] = (zFar + zNear) * rangeReciprocal;
		m[offset + 11] = -1.0f;

		m[offset + 12] = 0.0f;
		m[offset + 13] = 0.0f;
		m[offset + 14] = 2.0f * zFar * zNear * rangeReciprocal;
		m[offset + 15] = 0.0f;

	}

	/**
	 * Converts latitude, longitude and altitude to Earth-centred, Earth-fixed metres. N is the
	 * prime vertical radius, and Z scales N by 1 − e², that is 0.9933056200098586 = 1 −
	 * 0.0066943799901414. For latitude 0, longitude 0 and altitude 0 the result is (6378137, 0,
	 * 0).
	 */
	public float[] ecefCoordinates(Location loc) {
		double cLat = (float) Math.cos(Math.toRadians(loc.getLatitude()));
		double sLat = (float) Math.sin(Math.toRadians(loc.getLatitude()));
		double cLon = (float) Math.cos(Math.toRadians(loc.getLongitude()));
		double sLon = (float) Math.sin(Math.toRadians(loc.getLongitude()));
		// 0.0066943799901414 is the WGS84 squared eccentricity
		float N = (float) (WGS84_A / Math.sqrt(1 - 0.0066943799901414 * sLat * sLat));
		float XYZ[] = { (float) ((N + loc.getAltitude()) * cLat * cLon),
				(float) ((N + loc.getAltitude()) * cLat * sLon),
				(float) ((N * 0.9933056200098586 + loc.getAltitude()) * sLat) };
		return XYZ;
	}

	/**
	 * Returns Radius times the angle c = 2·asin(√a), so the result is in the radius's unit,
	 * kilometres.
	 */
	public double CalculationByDistance(Location LocGPS, Location PLocGPS) {
		// mean Earth radius in km
		int Radius = 6371;

		double cLatA = Math.cos(Math.toRadians(LocGPS.getAltitude()));
		double sLatB = Math.sin(Math.toRadians(PLocGPS.getAltitude()));

		double cLonA = Math.cos(Math.toRadians(LocGPS.getLongitude()));
		double sLonB = Math.sin(Math.toRadians(PLocGPS.getLongitude()));

		double latDistance = sLatB - cLatA;
		double lonDistance = sLonB - cLonA;

		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(cLatA) * Math.cos(sLatB) * Math.sin(lonDistance / 2)
				* Math.sin(lonDistance / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return Radius * c;
	}

	/**
	 * Rotates the ECEF difference, user minus point, into east, north and up axes at the user's
	 * position, with w = 1 for the 4x4 multiply. At latitude 0 and longitude 0 this gives east =
	 * y, north = z and up = x. Without a location it returns all zeros.
	 */
	public float[] getEnu(PointOfInterest poiVector) {
		float[] rotatedENU = new float[4];
		if (GPSUserLocation != null) {
			float cLat = (float) Math
					.cos(Math.toRadians(GPSUserLocation.getLatitude()));
			float sLat = (float) Math
					.sin(Math.toRadians(GPSUserLocation.getLatitude()));
			float cLon = (float) Math
					.cos(Math.toRadians(GPSUserLocation.getLongitude()));
			float sLon = (float) Math
					.sin(Math.toRadians(GPSUserLocation.getLongitude()));

			float x = (ecefUserLocation[0] - poiVector.getEcefCordinates()[0]);
			float y = (ecefUserLocation[1] - poiVector.getEcefCordinates()[1]);
			float z = (ecefUserLocation[2] - poiVector.getEcefCordinates()[2]);

			rotatedENU[0] = (-sLon * x + cLon * y);
			rotatedENU[1] = (-sLat * cLon * x - sLat * sLon * y + cLat * z);
			rotatedENU[2] = (cLat * cLon * x + cLat * sLon * y + sLat * z);
			rotatedENU[3] = 1;
		}
		return rotatedENU;
	}

	/**
	 * Each broadcast with extras replaces GPSUserLocation with a new Location. Missing keys read
	 * as 0.0. The list of points is then rebuilt. The receiver is registered only between onResume
	 * and onPause.
	 */
	public BroadcastReceiver receiverLocation = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("DEBUG","onReceive");
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				requestGPS = false;
				GPSUserLocation = new Location("new gps");
				GPSUserLocation
						.setAltitude(bundle
								.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_ALTITUDE));
				GPSUserLocation
						.setLatitude(bundle
								.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_LATITUDE));
				GPSUserLocation
						.setLongitude(bundle
								.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_LONGITUDE));
				updatePlacesOfInterestCoordinates();
			}
		}
	};

	/**
	 * Yes opens the system location settings. No only cancels, and the screen stays open without
	 * location.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				TranslationManager.getInstance(getApplicationContext())
						.getTranslationForDefaultLocale("stop_ar_gps_disabled"))
				.setCancelable(false)
				.setPositiveButton(
						TranslationManager.getInstance(getApplicationContext())
								.getTranslationForDefaultLocale("yes"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								startActivity(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton(
						TranslationManager.getInstance(getApplicationContext())
								.getTranslationForDefaultLocale("no"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The OK button uses this activity as its listener, and the activity's onClick finishes it.
	 */
	private void buildAlertMessageDeviceHasNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				TranslationManager
						.getInstance(getApplicationContext())
						.getTranslationForDefaultLocale("stop_ar_no_gps"))
				.setCancelable(false)
				.setPositiveButton(
						TranslationManager
								.getInstance(getApplicationContext())
								.getTranslationForDefaultLocale("ui_ok"),
						this);
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Any dialog that passes this activity as its listener closes the screen, whichever button was
	 * pressed.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.finish();
	}

	/**
	 * Returns the size along the device's natural vertical axis. A 1080x1920 portrait phone at
	 * ROTATION_90 reports 1920x1080 and returns 1920. A rotation outside the four cases returns 0.
	 */
	public double getScreenHeight() {
		double screenHeight = 0;
		double screenWidth = 0;
		double realHeight = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			Display display = getWindowManager().getDefaultDisplay();
			screenHeight = display.getHeight();
			screenWidth = display.getWidth();
		} else {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
			screenWidth = displayMetrics.widthPixels;
		}

		int rotation = getWindowManager().getDefaultDisplay()
				.getRotation();

		switch (rotation) {
			case Surface.ROTATION_0:
				realHeight = screenHeight;
				break;
			case Surface.ROTATION_90:
				realHeight = screenWidth;
				break;
			case Surface.ROTATION_180:
				realHeight = screenHeight;
				break;
			case Surface.ROTATION_270:
				realHeight = screenWidth;
				break;
		}
		return realHeight;
	}

	/**
	 * Mirrors getScreenHeight: the same phone at ROTATION_90 returns 1080, its natural width.
	 */
	public double getScreenWidth() {
		double screenWidth = 0;
		double screenHeight = 0;
		double realWidth = 0;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		} else {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
		}

		int rotation = getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
			case Surface.ROTATION_0:
				realWidth = screenWidth;
				break;
			case Surface.ROTATION_90:
				realWidth = screenHeight;
				break;
			case Surface.ROTATION_180:
				realWidth = screenWidth;
				break;
			case Surface.ROTATION_270:
				realWidth = screenHeight;
				break;
		}
		return realWidth;
	}

	// utils
	public void showMatrice(String tag, float[] m) {
		// Logs m in rows of four, so its length must be a multiple of 4.
		for (int i = 0; i < m.length; i += 4) {
			Log.e(tag, "[" + m[i] + "][" + m[i + 1] + "][" + m[i + 2] + "]["
					+ m[i + 3] + "]");
		}
	}

	public void showVector(String tag, float[] v) {
		for (int i = 0; i < v.length; i++) {
			Log.e(tag, "[" + v[i] + "]");
		}
	}

	public float[] makeMatrix4(float[] m) {
		// Zeroes the first 16 entries of m in place and returns a copy, so the caller holds two
		// separate zeroed arrays.
		for (int i = 0; i < 16; i++) {
			m[i] = 0;
		}
		return m.clone();
	}

	// m1 + m2
	public float[] addMatrix4(float[] m1, float[] m2) {
		// m1 is changed in place, and a copy of the sum is also returned.
		for (int i = 0; i < 16; i++) {
			m1[i] = m1[i] + m2[i];
		}
		return m1.clone();
	}

	// m1 - m2
	public float[] substractMatrix4(float[] m1, float[] m2) {
		// Like addMatrix4, m1 is overwritten with the difference before it is copied.
		for (int i = 0; i < 16; i++) {
			m1[i] = m1[i] - m2[i];
		}
		return m1.clone();
	}

}

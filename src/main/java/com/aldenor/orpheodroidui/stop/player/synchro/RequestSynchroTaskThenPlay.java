/*
 * Keeps a local audio player in step with a remote timeline. The background loop polls a
 * start-time URL every two seconds for a JSON start timestamp and point code. When either changes,
 * or the player has stopped, it asks an SNTP server for the time to work out how far into the
 * track the device should be. It then hands that seek position to onProgressUpdate on the UI
 * thread, which finds the stop whose keycode matches the point code, loads its audio asset and
 * starts a new MediaPlayer. Both threads touch the player under the task's own lock.
 * stopProcessing ends the loop, and the player is then stopped and released.
 */
package com.aldenor.orpheodroidui.stop.player.synchro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.player.MediaController;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RequestSynchroTaskThenPlay extends AsyncTask<String, Integer, String> {
	/**
	 * Timeout for one SNTP request, and the pause between polls, both in milliseconds.
	 */
	private static final int NTP_TIMEOUT_MS = 10000;
	private static final int LOOP_SLEEP = 2000;

	private Activity activity;
	private Tour tour;
	private IDataPersistence dataPersistence;
	private String startVideoURL;
	private String ntpServerIP;
	private MediaPlayer mp;
	private MediaController mediaController;
	private int poiCode;
	private long timestamp;
	/**
	 * Audio output latency in milliseconds, added to every seek; it stays 0 if the latency can't
	 * be read.
	 */
	private int latencyTime = 0;
	private SntpClient sntpClient;
	/**
	 * Volatile because stopProcessing writes it from another thread while the loop and
	 * onProgressUpdate read it.
	 */
	private volatile boolean processing = true;

	public RequestSynchroTaskThenPlay(Activity pActivity, IDataPersistence pDataPersistence, Tour pTour, String pNtpServer, String pStartVideoURL, MediaPlayer pMP, MediaController pMediaController) {
		activity = pActivity;
		dataPersistence = pDataPersistence;
		tour = pTour;
		ntpServerIP = pNtpServer;
		startVideoURL = pStartVideoURL;
		mp = pMP;
		mediaController = pMediaController;
	}

	@SuppressLint("NewApi")
	@Override
	protected String doInBackground(String... uri) {
		DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy, HH:mm:ss.SSS");
		while (processing) {
			// A null response (network error, non-200 status, missing keys or unparsable values)
			// only waits and polls again.
			APIResponse apiResponse = getStartTime();
			if (apiResponse == null) {
				Log.e("DEBUG", "apiResponse is null ");
				try {
					Thread.sleep(LOOP_SLEEP);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			String serverVideoStartTimeS = df.format(new Date(apiResponse.timestamp));
			Log.e("DEBUG", "serverVideoStartTime " + serverVideoStartTimeS);
			// The player is read and paused under the lock that onProgressUpdate holds on the UI
			// thread while it replaces the player.
			boolean stopped;
			synchronized (this) {
				stopped = mp != null && !mp.isPlaying();
			}
			// A start timestamp of 0 means nothing is running, so playback is paused but the
			// player is kept.
			if (apiResponse.timestamp == 0) {
				Log.e("DEBUG", "timestamp == 0 , pause");
				synchronized (this) {
					if (mp != null && mp.isPlaying()) {
						mp.pause();
					}
				}
			} else if (apiResponse.timestamp != timestamp || apiResponse.poiCode != poiCode || stopped) {
				timestamp = apiResponse.timestamp;
				poiCode = apiResponse.poiCode;
				long serverSntpTime = requestTime();
				String serverNTPTime = df.format(new Date(serverSntpTime));
				Log.e("DEBUG", "serverNTPTime " + serverNTPTime);
				// requestTime returns 0 when the SNTP request fails, so this attempt is dropped
				// and the loop polls again.
				if (serverSntpTime == 0) {
					Log.e("DEBUG", "server ntp return shit");
					try {
						Thread.sleep(LOOP_SLEEP);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				long deviceTime = System.currentTimeMillis();
				// Example: SNTP time 100,000 and device clock 99,000 give offset 1,000; a server
				// start of 90,000 becomes device start 89,000, so seek = 10,000 plus latency, for
				// example 10,050 ms.
				long offsetTime = serverSntpTime - deviceTime;
				long deviceVideoStartTime = timestamp - offsetTime;
				final int seek = (int) (deviceTime - deviceVideoStartTime) + latencyTime;
				// runOnUiThread is used instead of publishProgress, so the update runs on the UI
				// thread directly.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onProgressUpdate(seek);
					}
				});
			} else {
				Log.e("DEBUG", "nothing to do");
			}
			try {
				Thread.sleep(LOOP_SLEEP);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Reached only after stopProcessing(); the player is stopped and released on the
		// background thread, under the lock.
		synchronized (this) {
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// On devices named neo4, and only when the resource flag is set, BLE scanning is paused
		// while this task runs; onPostExecute starts it again.
		if (activity.getResources().getBoolean(R.bool.ble_stop_scan_during_using_wifi) && Build.DEVICE.equalsIgnoreCase("neo4")) {
			final MenuActivity menuActivity = ((OrpheoApplication) activity.getApplicationContext()).menuActivity;
			if (menuActivity != null) {
				menuActivity.stopBleScan();
			}
		}

		sntpClient = new SntpClient();

		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		try {
			// getOutputLatency is looked up by reflection because it isn't part of the public
			// AudioManager API; any failure leaves latencyTime at 0.
			Method m = am.getClass().getMethod("getOutputLatency", int.class);
			latencyTime = (Integer) m.invoke(am, AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPostExecute(String res) {
		super.onPostExecute(res);
		if (activity.getResources().getBoolean(R.bool.ble_stop_scan_during_using_wifi) && Build.DEVICE.equalsIgnoreCase("neo4")) {
			final MenuActivity menuActivity = ((OrpheoApplication) activity.getApplicationContext()).menuActivity;
			if (menuActivity != null) {
				menuActivity.startBleScan();
			}
		}
	}

	@Override
	protected synchronized void onProgressUpdate(Integer... values) {
		// After stopProcessing() the player is released or about to be: no new one is made.
		if (!processing) {
			return;
		}
		final int seek = values[0];
		Log.e("DEBUG", "resume");
		final long timePlay = System.currentTimeMillis();
		// Property names are matched case-insensitively; break leaves only the property loop, so a
		// later stop with the same keycode replaces an earlier one.
		Stop stopToPlay = null;
		if (tour.getStopList() != null) {
			for (Stop stop : tour.getStopList()) {
				if (stop.getPropertySet() == null || stop.getPropertySet().getList() == null) {
					continue;
				}
				for (Property prop : stop.getPropertySet().getList()) {
					if (!prop.getName().toLowerCase().equals("keycode")) {
						continue;
					}
					int keycode = Integer.parseInt(prop.getProperty());
					if (keycode == poiCode) {
						stopToPlay = stop;
						break;
					}
				}
			}
		}
		if (stopToPlay == null) {
			Log.e("DEBUG", "asset is null");
			return;
		}
		Asset audio = null;
		if (stopToPlay.getAssetRefList() != null) {
			for (AssetRef ref : stopToPlay.getAssetRefList()) {
				// A stop's asset refs are matched by id against the tour's assets, and only refs
				// used as "audio_media" count; the last match wins.
				for (Asset asset : tour.getAssetList()) {
					if (ref.getUsage().equals("audio_media") && asset.getId().equals(ref.getId())) {
						audio = asset;
					}
				}
			}
		}
		if (audio == null || audio.getSourceList() == null) {
			Log.e("DEBUG", "audio is null");
			return;
		}
		if (audio.getSourceList().get(0) != null) {
			try {
				dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
					@Override
					public void onSuccessLoadSource(SourceDB source) {
						// Any previous player is stopped, reset and released before a new one
						// replaces it in mp.
						if (mp != null) {
							if (mp.isPlaying()) {
								mp.stop();
							}
							mp.reset();
							mp.release();
							mp = null;
						}
						mp = new MediaPlayer();
						mp.setScreenOnWhilePlaying(true);
						String mAudioFilePath = source.getFilePath();
						try {
							FileInputStream fis = new FileInputStream(mAudioFilePath);
							mp.setDataSource(fis.getFD());
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("DEBUG", "Could not open audio file ", e);
						}

						try {
							mp.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								// The time spent loading and preparing since this update began,
								// plus the configured offset, is added to the seek; for example
								// seek 10,050, 300 ms of loading and an offset of 20 give
								// seekTo(10,370).
								int offsetInitPlayer = (int) (System.currentTimeMillis() - timePlay);
								offsetInitPlayer += activity.getResources().getInteger(R.integer.neo_synchro_offset_ms);
								mp.seekTo(seek + offsetInitPlayer);
								Log.e("DEBUG", "start");
								mp.start();
							}
						});
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The loop only sees the flag after its current request and sleep, which can take several
	 * seconds.
	 */
	public void stopProcessing() {
		processing = false;
	}

	private long requestTime() {
		long ntpTime = 0;
		// The NTP time is read only when the request succeeds; otherwise 0 is returned to show
		// failure.
		if (sntpClient.requestTime(ntpServerIP, NTP_TIMEOUT_MS)) {
			ntpTime = sntpClient.getNtpTime();
		}
		return ntpTime;
	}

	private APIResponse getStartTime() {
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response;
		try {
			response = httpclient.execute(new HttpGet(startVideoURL));
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				String responseString = out.toString();
				Log.e("DEBUG", "responseString " + responseString);
				JSONObject jsonObject = new JSONObject(responseString);
				// Both fields are read as strings and parsed, so the JSON may hold them as numbers
				// or as numeric strings.
				if (jsonObject.has("beginning") && jsonObject.has("poiCode")) {
					try {
						long timestamp = Long.parseLong(jsonObject.getString("beginning"));
						int poiCode = Integer.parseInt(jsonObject.getString("poiCode"));
						return new APIResponse(timestamp, poiCode);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
				out.close();
			} else {
				response.getEntity().getContent().close();
				// A non-200 status closes the body and throws, which the outer catch turns into a
				// null return.
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Start timestamp in server milliseconds and the point code from one poll.
	 */
	private class APIResponse {
		public long timestamp;
		public int poiCode;

		public APIResponse(long pTimestamp, int pPoiCode) {
			timestamp = pTimestamp;
			poiCode = pPoiCode;
		}
	}
}

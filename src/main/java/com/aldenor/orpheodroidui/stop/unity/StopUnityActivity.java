package com.aldenor.orpheodroidui.stop.unity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * Full-screen host of the Unity player for the "poi custom" stop; the scene is told which POI to show
 * (extra "poi_name", the stop title).
 */
public class StopUnityActivity extends Activity {

	/**
	 * Object and method of the Unity scene that receive the POI name.
	 */
	private static final String UNITY_GAME_OBJECT = "PoiLoader";
	private static final String UNITY_METHOD = "LoadPoi";

	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		String poiName = getIntent().getStringExtra("poi_name");
		if (poiName != null) {
			UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, poiName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	protected void onDestroy() {
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
}

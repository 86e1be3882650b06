/*
 * Base class for tour stop screens. On creation it looks up the current tour and the stop named by
 * the "stop" intent extra, and it turns BROADCAST_ACTION_STOP broadcasts into calls to the
 * subclass's resume, pause and finishActivity. The receiver is registered in onCreate and
 * unregistered in onDestroy, so those two overrides must keep calling super.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

public abstract class StopActivity extends ActionBarActivity {

	/**
	 * The only broadcast action; the other three constants are boolean extra keys carried by that
	 * broadcast, not actions.
	 */
	public static final String BROADCAST_ACTION_STOP = "BROADCAST_ACTION_STOP";
	public static final String BROADCAST_ACTION_STOP_FINISH = "BROADCAST_ACTION_STOP_FINISH";
	public static final String BROADCAST_ACTION_STOP_RESUME = "BROADCAST_ACTION_STOP_RESUME";
	public static final String BROADCAST_ACTION_STOP_PAUSE = "BROADCAST_ACTION_STOP_PAUSE";

	protected Tour mTour;
	protected Stop mStop;

	private BroadcastReceiver receiverStop = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

            Log.e("DEBUG", "onReceive receiverStop StopActivity");
            Bundle extras = intent.getExtras();

			if (extras != null) {
				// Each flag is checked on its own, so one broadcast that sets several runs them in
				// the order resume, pause, finish.
				if (extras.getBoolean(BROADCAST_ACTION_STOP_RESUME)) {
					resume();
				}
				if (extras.getBoolean(BROADCAST_ACTION_STOP_PAUSE)) {
					pause();
				}
				if (extras.getBoolean(BROADCAST_ACTION_STOP_FINISH)) {
					finishActivity();
				}
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        registerReceiver(receiverStop, new IntentFilter(BROADCAST_ACTION_STOP));

        mTour = TourMLManager.getInstance().getCurrentTour();

        Intent i = getIntent();
		// Throws if the launching intent carries no extras at all.
		String stopIdentifier = i.getExtras().getString("stop");
		mStop = TourMLManager.getInstance().getStopById(mTour, stopIdentifier);
	}

    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiverStop);
    }

	public abstract void resume();

	public abstract void pause();

	public abstract void finishActivity();
}

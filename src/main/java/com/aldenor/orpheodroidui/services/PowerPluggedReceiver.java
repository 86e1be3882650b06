/*
 * Records charger connection on the application object and, on connection, reopens BootActivity
 * with a LOCK_SCREEN extra after a short delay. Both branches act only when the neo resource flag
 * is true; disconnection just clears the plugged flag.
 */
package com.aldenor.orpheodroidui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;

public class PowerPluggedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {

		Log.e("DEBUG", "onReceive PowerPluggedReceiver " + intent.getAction());
		
		if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
			if (context.getResources().getBoolean(R.bool.neo)) {
				
				((OrpheoApplication)context.getApplicationContext()).setPluggedPower(true);
				
				// The Handler is bound to the thread running onReceive, which for a manifest
				// receiver is the main thread, so the launch runs there 333 ms later.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						Log.e("DEBUG", "run postDelayed start SiteConfLoadingActivity");
						
						Intent intentStart = new Intent(context, BootActivity.class);
						// Clearing the task and the top drops any activities already stacked, so
						// BootActivity starts as the only one in a fresh task.
						intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intentStart.putExtra("LOCK_SCREEN", true);
						context.startActivity(intentStart);
					}
				}, 333);
			}
		}
		
		if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
			if (context.getResources().getBoolean(R.bool.neo)) {
				((OrpheoApplication)context.getApplicationContext()).setPluggedPower(false);
			}
		}
	}
}

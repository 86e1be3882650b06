/*
 * Starts BootActivity in a new task once the device finishes booting, but only when the neo
 * resource flag is true; any other broadcast action is logged and ignored.
 */
package com.aldenor.orpheodroidui.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldenor.orpheodroidui.BootActivity;
import com.aldenor.orpheodroidui.R;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e("DEBUG", "onReceive BootCompletedReceiver " + intent.getAction());

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			if (context.getResources().getBoolean(R.bool.neo)) {
				
				Intent intentStart = new Intent(context, BootActivity.class);
				// A receiver's context has no activity task, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intentStart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intentStart);
			}
	}
}

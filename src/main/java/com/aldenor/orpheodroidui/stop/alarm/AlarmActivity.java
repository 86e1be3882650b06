/*
 * Full-screen alarm that, once created, lifts the keyguard, sets stream volumes and loops a beep
 * until the right code is typed on its buttons. Keypad buttons feed processPassword and a confirm
 * button calls validatePassword; only a match finishes the activity, after which onDestroy stops
 * the sound and restores the keyguard. Back presses, volume keys and the power key's system
 * dialogs are swallowed in the meantime.
 */
package com.aldenor.orpheodroidui.stop.alarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;

import java.io.IOException;

public class AlarmActivity extends Activity {

	AudioManager audioManager;
	MediaPlayer mp;
	KeyguardManager.KeyguardLock kl;
	
	static final int FORCE_NONE = 0;
	static final int FORCE_SPEAKER = 1;
	static final int FOR_MEDIA = 1;
	
	String password="";
			
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stop_alarm);
		
		KeyguardManager km = (KeyguardManager)getSystemService("keyguard");
	    // Disables the keyguard so the alarm shows over a locked screen, until onDestroy re-enables it.
	    kl = km.newKeyguardLock("MyApp");
	    kl.disableKeyguard();
	    
		audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
		// Volumes are absolute index values on each stream's own scale, not percentages; flag 0
		// shows no volume UI.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 1, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
		
		mp = new MediaPlayer();
		Resources res = getResources(); 
		AssetFileDescriptor afd = res.openRawResourceFd(R.raw.beep_alarm);
		// Playback uses the system stream, whose volume was just set to 1.
		mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);

		mp.setLooping(true);
		try {
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// prepare is synchronous, so playback can start right after it returns.
			mp.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mp.start();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors from stopping or releasing the player are only logged, so teardown still
		// completes.
		kl.reenableKeyguard();
		if(mp!=null){
			try{
				mp.stop();
				mp.release();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		 
		// Volume keys are consumed so the alarm level cannot be changed; any key other than volume
		// and power goes to the default dispatch.
		switch (event.getKeyCode()) {
		 
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				handled = true;
				break;
			case KeyEvent.KEYCODE_POWER:
				handled = true;
				// Close the system dialogs opened by {Power}
				Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeDialog);
				break;
			default:
				handled = super.dispatchKeyEvent(event);
				break;
		}
		
		return handled;
	}
	
	public void processPassword(View v){
		Button b = (Button)v;
		// Keeps only the last seven digits: with seven already typed, the oldest is dropped before
		// the new one is appended.
		if(password.length()>=7)password= password.substring(1);
		password+=b.getText().toString();
		
		TextView tv = (TextView)findViewById(R.id.passwordDisplay);
		tv.setText(password);
	}
	
	public void validatePassword(View v){
		// Compared against a fixed seven-character code; a mismatch shows an error message and
		// clears the entry.
		if(password.equals("3215987")){
			finish();
		}else{
			((TextView)findViewById(R.id.passwordDisplay)).setText("BAD PASSWORD");
			password = "";
		}
	}
	
	@Override
	public void onBackPressed() {
		//Do nothing
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus typically means a system dialog or shade has opened over the alarm, so it
		// is closed again when both neo flags are set.
		if (getResources().getBoolean(R.bool.neo) && getResources().getBoolean(R.bool.neo_disable_power_button)) {
			if (!hasFocus) {
				Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				sendBroadcast(closeDialog);
			}
		}
	}
}

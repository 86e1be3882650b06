// Stand-in for the Unity engine's Android player (com.unity3d.player), which no registry serves: only the members this project calls. It renders no 3D scene: it shows the name of the scene sent to it and follows the host activity's lifecycle.
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The player view that the host activity sets as its content. Messages reach the scene through
 * UnitySendMessage; the stand-in shows the argument of the last one (the scene to load). While the
 * player runs (resumed and focused) it keeps the screen on, as the engine does.
 */
public class UnityPlayer extends FrameLayout {

	private static UnityPlayer currentPlayer;

	private TextView sceneView;
	private boolean resumed = false;
	private boolean focused = false;

	public UnityPlayer(Context context) {
		super(context);
		sceneView = new TextView(context);
		sceneView.setGravity(Gravity.CENTER);
		addView(sceneView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		currentPlayer = this;
	}

	/**
	 * Calls method of the scene's gameObject with arg. May be called from any thread.
	 */
	public static void UnitySendMessage(String gameObject, String method, final String arg) {
		final UnityPlayer player = currentPlayer;
		if (player == null) {
			return;
		}
		Runnable show = new Runnable() {
			@Override
			public void run() {
				player.sceneView.setText(arg);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public void resume() {
		resumed = true;
		updateRunning();
	}

	public void pause() {
		resumed = false;
		updateRunning();
	}

	public void windowFocusChanged(boolean hasFocus) {
		focused = hasFocus;
		updateRunning();
	}

	/**
	 * Stops the player for good; it receives no more messages.
	 */
	public void quit() {
		resumed = false;
		updateRunning();
		if (currentPlayer == this) {
			currentPlayer = null;
		}
	}

	private void updateRunning() {
		setKeepScreenOn(resumed && focused);
	}
}

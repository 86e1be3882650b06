// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves: only the members this project calls. The fragment's view is a TextView that shows the id of the video loaded in its player.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Support fragment holding a YouTube player (declared with a fragment tag in a layout).
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private TextView videoView;
	private String videoId;

	private final YouTubePlayer player = new YouTubePlayer() {
		@Override
		public void loadVideo(String id) {
			videoId = id;
			if (videoView != null) {
				videoView.setText(id);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		videoView = new TextView(getActivity());
		videoView.setGravity(Gravity.CENTER);
		if (videoId != null) {
			videoView.setText(videoId);
		}
		return videoView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		videoView = null;
	}

	/**
	 * Gives the player to the listener. The developer key is not checked.
	 */
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, player, false);
	}
}

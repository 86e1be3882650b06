// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves: only the members this project calls. The player plays nothing: it shows the id of the video it was asked to load.
package com.google.android.youtube.player;

/**
 * A player given by YouTubePlayerSupportFragment.initialize once it is ready.
 */
public interface YouTubePlayer {

	/**
	 * Loads the video with this id (and would start it).
	 */
	void loadVideo(String videoId);

	/**
	 * What gives out players (the fragment).
	 */
	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}

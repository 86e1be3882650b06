// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry serves: only the members this project calls. The stand-in player never fails to initialise, so this reason of a failure is a type only.
package com.google.android.youtube.player;

/**
 * Why a player could not be initialised.
 */
public enum YouTubeInitializationResult {
}

/*
 * Seven plain tour state constants with no fields or behaviour.
 */
package com.aldenor.orpheodroidmodel;

public enum TourState {
	
	LOADING,
	FAILURE,
	DOWNLOADING,
	DOWNLOADED,
	PARTIAL_UPDATE_NEEDED,
	UPDATE_NEEDED,
	PAUSED;

}

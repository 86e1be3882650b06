package com.aldenor.orpheodroidui.menu;

/**
 * The tour and stop ids name the stop; the return tells the caller whether a matching stop was
 * found.
 */
public interface IMenuActivity {
	
	/**
	 * This method have to update action bar. Hide it, display specific title, etc...
	 */
	public void updateActionBar();
	
	/**
	 * This method open stop if the stop exist in the tour.
	 * 
	 * @param tourUUID Id of the tour the stop belongs to.
	 * @param stopUUID Stop id to open.
	 * @return Return true if the stop with corresponding id have been found, false otherwise.
	 */
	public boolean openStop(String tourUUID, String stopUUID);

}

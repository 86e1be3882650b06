package com.aldenor.orpheodroidui.menu;

/**
 * Either argument can identify the stop; the return tells the caller whether a matching stop was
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
	 * @param idStop Stop id to open.
	 * @param keycode Keycode to open.
	 * @return Return true if the stop with corresponding id or keycode have been found, false otherwise.
	 */
	public boolean openStop(String idStop, String keycode);

}

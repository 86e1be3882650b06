package com.aldenor.orpheodroidui.menu;

/**
 * Implemented by menu fragments that set the shared action bar themselves, and may be called more
 * than once.
 */
public interface IMenuActionBar {
	
	/**
	 * This method have to manage the action bar. Hide it, display specific title, etc...
	 */
	public void updateActionBar();

}

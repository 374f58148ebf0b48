package com.brarezo.library;

/**
 * Receives button presses by id and back presses. Return true from onBack if handled.
 */
public interface NavigationListener {
	
	/**
	 * 
	 * @param id - The id of the button.
	 */
	public void onButtonPressed(int id);
	
	/**
	 * Callback for the back button.  Return true if it was handled, false if not.
	 * @return true if the back was handled.
	 */
	public boolean onBack();

}

/*
 * Base for screens that keep their ScreenSwitcher parent, an optional popup whose load and unload
 * follow this screen's own, a popup visibility flag, and a listener that back presses go to.
 */
package com.brarezo.library;

public abstract class ScreenAbstract implements Screen
{
	protected NavigationListener mListener;

	protected boolean mShowPopup;
	protected Screen mPopup;

	protected final ScreenSwitcher mParent;

	public ScreenAbstract(ScreenSwitcher parent)
	{
		mParent = parent;
	}

	public void setListener(NavigationListener listener)
	{
		mListener = listener;
	}

	public void setPopup(Screen popup)
	{
		mPopup = popup;
	}

	public void showPopup()
	{
		mShowPopup = true;
	}

	public void hidePopup()
	{
		mShowPopup = false;
	}

	public void load()
	{
		if (mPopup != null)
			mPopup.load();
	}

	public void unload()
	{
		if (mPopup != null)
			mPopup.unload();
	}

	public boolean back()
	{
		// With no listener set, back() returns false.
		return mListener != null ? mListener.onBack() : false;
	}

}

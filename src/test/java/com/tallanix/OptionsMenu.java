package com.tallanix;

import org.robolectric.fakes.RoboMenu;

import android.app.Activity;
import android.view.Window;

/** Picks an item of an activity's options menu, through the platform's panel calls that ActionBarSherlock hooks. */
public final class OptionsMenu {
	private OptionsMenu() {
	}

	public static void click(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
	}
}

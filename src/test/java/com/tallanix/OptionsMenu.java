package com.tallanix;

import org.robolectric.fakes.RoboMenu;

import android.app.Activity;

/** Picks an item of an activity's options menu (ActionBarSherlock builds it through the platform menu). */
public final class OptionsMenu {
	private OptionsMenu() {
	}

	public static void click(Activity activity, int itemId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}
}

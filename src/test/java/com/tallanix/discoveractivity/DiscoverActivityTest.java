/*
 * Walks the discover hub's tiles. The map, nearby and collection tiles must start their screens
 * directly, and the map intent carries the caller's name in its classname extra. The post tile
 * first starts LoginActivity for a result. Only after a RESULT_OK arrives with a user signed in
 * does it start PostSofaActivity.
 */
package com.tallanix.discoveractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tallanix.R;
import com.tallanix.favoractivity.FavorActivity;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.nearbyactivity.NearbyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {

	/**
	 * Clicks the view with the given id and returns the class name of the activity it started.
	 * getNextStartedActivity takes that intent off the queue, so each click must be checked before
	 * the next one.
	 */
	private static String clickAndGetStarted(DiscoverActivity hub, int id) {
		hub.findViewById(id).performClick();
		return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachTileOpensItsScreenAndPostingAsksForALoginFirst() throws Exception {
		DiscoverActivity hub = Robolectric.buildActivity(DiscoverActivity.class).setup().get();

		hub.findViewById(R.id.mapsofa).performClick();
		Intent map = shadowOf(hub).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("DiscoverActivity", map.getStringExtra("classname"));
		assertEquals(NearbyActivity.class.getName(), clickAndGetStarted(hub, R.id.nearbysofa));
		assertEquals(FavorActivity.class.getName(), clickAndGetStarted(hub, R.id.collection));

		hub.findViewById(R.id.release).performClick();
		ShadowActivity.IntentForResult login = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		// A user is signed in before the login result is delivered, so someone is current when the
		// hub handles RESULT_OK.
		Hosts.signedIn("me");
		// The result reuses the intent the hub started so it answers that request. The data is
		// null because only the result code matters here.
		shadowOf(hub).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals(PostSofaActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}
}

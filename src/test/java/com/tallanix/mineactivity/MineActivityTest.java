/*
 * Checks the Me page, MineActivity, against users created on the cloud backend. Ratings are built
 * through the cloud functions sendVisitRequest, dealCouchReq and setUserComments, and the page's
 * host stars must show their average. Other tests cover the avatar button's background surviving
 * an activity restart, and logging out through the confirm dialog, which must clear both the
 * session and the stored installation id.
 */
package com.tallanix.mineactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.mapactivity.RatingView;

@RunWith(RobolectricTestRunner.class)
public class MineActivityTest {

	/**
	 * No login follows the sign-up in these tests, so each Me page is opened for the user signed
	 * up last.
	 */
	static void signUp(String username) throws Exception {
		AVUser user = new AVUser();
		user.setUsername(username);
		user.setPassword("secret1");
		user.signUp();
	}

	/** A finished visit of guest at host in which the guest rated the host. */
	private static void ratedVisit(String guest, String host, double rate) throws Exception {
		Map<String, Object> request = new HashMap<>();
		request.put("guestUsername", guest);
		request.put("hostUsername", host);
		request.put("message", "hello");
		// The function answers with a string that starts with OK:visitID:, and the visit id is
		// what follows that prefix.
		String visitId = ((String) AVCloud.callFunction("sendVisitRequest", request)).substring("OK:visitID:".length());
		Map<String, Object> accept = new HashMap<>();
		accept.put("visitID", visitId);
		accept.put("reqStatus", 0L);
		// A reqStatus of 0 accepts the request, making this the finished visit the guest then
		// rates.
		AVCloud.callFunction("dealCouchReq", accept);
		Map<String, Object> comment = new HashMap<>();
		comment.put("comment", "nice");
		comment.put("rate", rate);
		// username is the host being rated, with type 0 as passed for a guest's rating of a host.
		comment.put("username", host);
		comment.put("type", 0);
		comment.put("visitID", visitId);
		AVCloud.callFunction("setUserComments", comment);
	}

	@Test
	public void showsStarsFromStoredRatesAndNotVerified() throws Exception {
		signUp("guest01");
		signUp("guest02");
		signUp("host01");
		ratedVisit("guest01", "host01", 4);
		ratedVisit("guest02", "host01", 5);

		// host01 signed up last, so its page is shown: its two ratings of 4 and 5 average 4.5, and
		// it was never rated as a guest, hence 0 guest stars.
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		RatingView hostStars = (RatingView) mine.findViewById(R.id.host_point_star);
		RatingView guestStars = (RatingView) mine.findViewById(R.id.guest_point_star);
		Wait.until(() -> hostStars.getRating() > 0);

		assertEquals(4.5, hostStars.getRating(), 0.001);
		assertEquals(0, guestStars.getRating(), 0.001);
		Button id = (Button) mine.findViewById(R.id.identityButton);
		assertEquals(mine.getString(R.string.id_verify), id.getText().toString());
		assertTrue(id.isEnabled());
	}

	@Test
	public void avatarButtonChangesTheBackgroundAndKeepsIt() throws Exception {
		signUp("henry01");
		ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).setup();
		Button banner = (Button) controller.get().findViewById(R.id.avatarButton);
		// getCreatedFromResId gives the resource id the background drawable came from, so
		// backgrounds are compared by resource.
		int before = shadowOf(banner.getBackground()).getCreatedFromResId();

		banner.performClick();
		int after = shadowOf(banner.getBackground()).getCreatedFromResId();
		assertNotEquals(before, after);

		// The first activity is destroyed before a new one is built, so the kept background must
		// be stored outside the activity instance.
		controller.pause().stop().destroy();
		MineActivity again = Robolectric.buildActivity(MineActivity.class).setup().get();
		assertEquals(after, shadowOf(again.findViewById(R.id.avatarButton).getBackground()).getCreatedFromResId());
	}

	@Test
	public void logOutFromTheMePage() throws Exception {
		signUp("iris01");
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();

		mine.findViewById(R.id.exitButton).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button confirms the logout, and the page finishing marks it as done.
		Wait.until(() -> mine.isFinishing());

		assertNull(AVUser.getCurrentUser());
		WTUser stored = WTUser.cast(AVUser.getQuery().whereEqualTo("username", "iris01").getFirst(), WTUser.class);
		// The server-side user is read back by name; its installation id must be cleared to an
		// empty string by the logout.
		assertEquals("", stored.getInstallationId());
	}
}

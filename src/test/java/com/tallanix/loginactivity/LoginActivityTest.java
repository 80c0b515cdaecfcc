/*
 * Drives the login screen under Robolectric against the cloud backend. Each test starts from a
 * signed-up but logged-out alice01, types credentials through logIn, and then checks the current
 * AVUser, the toast shown and whether the screen finished. A finishing activity is the sign that a
 * login went through, so the success paths wait for isFinishing before reading the user. The last
 * test ties login to the message store: a pushed message counted before logout must be counted
 * again after logging back in and calling load.
 */
package com.tallanix.loginactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.EditText;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.events.WTEvents;
import com.tallanix.services.MessageData;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Runs before every test, and the closing logOut means each test begins with no current user,
	 * so assertNull(getCurrentUser) can only pass if the test's own login was refused.
	 */
	@Before
	public void registeredUser() throws Exception {
		AVUser user = new AVUser();
		user.setUsername("alice01");
		user.setPassword("secret1");
		user.setMobilePhoneNumber("13800000001");
		user.signUp();
		AVUser.logOut();
	}

	/**
	 * Builds a fresh, fully set-up LoginActivity, fills both fields and taps the button, then
	 * returns without waiting, so each caller chooses what outcome to wait for.
	 */
	static Activity logIn(String username, String password) {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.username)).setText(username);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.loginButton).performClick();
		return activity;
	}

	@Test
	public void typedNameAndPasswordLogIn() {
		Activity activity = logIn("alice01", "secret1");
		Wait.until(() -> activity.isFinishing());

		WTUser user = AVUser.getCurrentUser(WTUser.class);
		assertEquals("alice01", user.getUsername());
		// the logout push targets the stored installation
		assertEquals(AVInstallation.getCurrentInstallation().getInstallationId(), user.getInstallationId());
	}

	@Test
	public void wrongPasswordIsRefused() {
		Activity activity = logIn("alice01", "wrong12");
		Wait.until(() -> activity.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(activity.isFinishing());
		assertNull(AVUser.getCurrentUser());
	}

	@Test
	public void emptyPasswordIsShownAndNothingIsSent() {
		Activity activity = logIn("alice01", "");

		// Unlike the wrong-password case there is no Wait here: the empty-password toast is
		// expected to be up as soon as the click returns.
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.password_invalid)));
		assertNull(AVUser.getCurrentUser());
	}

	@Test
	public void inboxIsReadAgainAfterLogoutAndLogin() throws Exception {
		AVUser.logIn("alice01", "secret1", WTUser.class);
		PushService.push(AVInstallation.getCurrentInstallation().getInstallationId(),
				"{\"alert\":\"new request\",\"username\":\"alice01\",\"tag\":\"msgreceiver\"}");
		// The push goes to this device's own installation with the msgreceiver tag, and must raise
		// the new-message count to exactly 1 before the logout.
		Wait.until(() -> MessageData.getInstance().getNewMessageCount() == 1);
		// The logout event is posted before AVUser.logOut, and the count must then fall back to 0.
		EventBus.getDefault().post(new WTEvents.LogoutEvent().setUsername("alice01"));
		AVUser.logOut();
		Wait.until(() -> MessageData.getInstance().getNewMessageCount() == 0);

		Activity activity = logIn("alice01", "secret1");
		Wait.until(() -> activity.isFinishing());
		// Although the count was 0 after logout, load for alice01 after the UI login must bring it
		// back to 1.
		MessageData.getInstance().load("alice01");

		assertEquals(1, MessageData.getInstance().getNewMessageCount());
	}
}

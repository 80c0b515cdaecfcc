/*
 * Robolectric tests of the logout push, which sign up a user and push a JSON payload tagged logout
 * to this device's own installation id. When the payload's username is the current user, the user
 * is logged out, the open MineActivity finishes, and notification 10087 shows the alert and opens
 * LoginActivity. For another username the user stays logged in and only a notification is posted.
 */
package com.tallanix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.tallanix.Wait;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.mineactivity.MineActivity;

@RunWith(RobolectricTestRunner.class)
public class MsgBroadcastReceiverTest {

	@Test
	public void logoutPushLogsOutAndNotifies() throws Exception {
		AVUser user = new AVUser();
		user.setUsername("jack01");
		user.setPassword("secret1");
		user.signUp();
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();

		PushService.push(AVInstallation.getCurrentInstallation().getInstallationId(),
				"{\"alert\":\"You logged in on another device\",\"username\":\"jack01\",\"tag\":\"logout\"}");
		// This is polled rather than checked at once because the logout has not happened yet when
		// push returns.
		Wait.until(() -> AVUser.getCurrentUser() == null);

		assertTrue(mine.isFinishing());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(10087);
		assertEquals("You logged in on another device", shadowOf(n).getContentText().toString());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void logoutPushForAnotherUserIsOnlyShown() throws Exception {
		AVUser user = new AVUser();
		user.setUsername("kate01");
		user.setPassword("secret1");
		user.signUp();

		PushService.push(AVInstallation.getCurrentInstallation().getInstallationId(),
				"{\"alert\":\"bye\",\"username\":\"someone\",\"tag\":\"logout\"}");
		// Nothing changes state here that could be polled for, so the test waits for pending work
		// to finish.
		Wait.idle();

		assertEquals("kate01", AVUser.getCurrentUser().getUsername());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The alert for another user is still posted, as exactly one notification.
		assertEquals(1, shadowOf(nm).size());
	}
}

/*
 * Robolectric test that a visit request sent to the host reaches this device as a notification.
 * The host logs in and saves this device's installation id on its user record, then
 * TwoUsers.request sends the guest's request. The test expects one notification whose text names
 * the guest and which opens MessageActivity, and a new-message count of 1 in MessageData.
 */
package com.tallanix.services;

import static com.tallanix.TwoUsers.GUEST;
import static com.tallanix.TwoUsers.HOST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Notification;
import android.app.NotificationManager;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.messageactivity.MessageActivity;

@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest {

	@Test
	public void aRequestForTheHostOnThisDevicePostsANotification() throws Exception {
		TwoUsers.store();
		TwoUsers.logIn(HOST);
		WTUser host = AVUser.getCurrentUser(WTUser.class);
		// This ties the host's record to this installation, which the request is expected to
		// target.
		host.setInstallationId(AVInstallation.getCurrentInstallation().getInstallationId());
		host.save();

		TwoUsers.request(); // sent from the guest's phone
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		Wait.until(() -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(GUEST));
		assertEquals(MessageActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, MessageData.getInstance().getNewMessageCount());
	}
}

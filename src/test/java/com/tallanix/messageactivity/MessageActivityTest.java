package com.tallanix.messageactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.avos.avoscloud.AVUser;
import com.tallanix.loginactivity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@Test
	public void openedFromANotificationWithNoUserItAsksToLogIn() {
		AVUser.logOut();
		MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).create().get();
		assertTrue(inbox.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
	}
}

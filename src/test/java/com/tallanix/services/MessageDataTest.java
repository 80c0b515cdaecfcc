/*
 * Robolectric test of MessageData's inbox paging: a host receives 101 visit requests through the
 * sendVisitRequest cloud function, one from each newly signed-up guest, and after a refresh the
 * singleton must hold all of them, with the one sent last first.
 */
package com.tallanix.services;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDataTest {

	private static void signUp(String username) throws Exception {
		AVUser user = new AVUser();
		user.setUsername(username);
		user.setPassword("secret");
		user.signUp();
	}

	/** The inbox comes in pages of 100: a refresh pulls pages until an empty one and keeps every request. */
	@Test
	public void refreshPullsEveryPageOfTheInbox() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AVOSCloud.initialize(app, "id", "key");
		signUp("host");
		// 101 is one more than a page, so the refresh needs a first page of 100, a second page of
		// 1 and an empty third page to stop.
		for (int i = 0; i < 101; i++) {
			signUp("guest" + i);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("guestUsername", "guest" + i);
			params.put("hostUsername", "host");
			params.put("message", "may I stay?");
			AVCloud.callFunction("sendVisitRequest", params);
		}

		MessageData data = MessageData.getInstance();
		data.initialize(app);
		data.load("host");
		data.clear(); // the singleton outlives a test
		data.refresh("host");

		assertEquals(101, data.getDatas().size());
		// Index 0 is guest100, the request sent last.
		assertEquals("guest100", data.getDatas().get(0).guestUsername);
	}
}

package com.tallanix;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.services.MessageData;

/** A host who takes guests and a guest, stored through the AVOS stand-in, and the visits between them. */
public final class TwoUsers {
	public static final String HOST = "host1";
	public static final String GUEST = "guest1";
	public static final String HOST_NICKNAME = "Hannah";
	public static final String GUEST_NICKNAME = "Gary";
	public static final String HOST_PHONE = "13800138000";
	public static final String HOST_EMAIL = "hannah@example.com";
	public static final String MESSAGE = "May I stay two nights?";
	private static final String PASSWORD = "secret1";

	private TwoUsers() {
	}

	/** Stores both users and signs the guest in. */
	public static void store() throws Exception {
		newProcess();
		WTUser host = new WTUser();
		host.setUsername(HOST);
		host.setPassword(PASSWORD);
		host.setMobilePhoneNumber(HOST_PHONE);
		host.setNickname(HOST_NICKNAME);
		host.setDisplayPhoneNum(true);
		host.setAcceptGuests(true);
		host.setEmail(HOST_EMAIL);
		host.setBeds(true);
		host.setCouch(false);
		host.signUp();
		WTUser guest = new WTUser();
		guest.setUsername(GUEST);
		guest.setPassword(PASSWORD);
		guest.setNickname(GUEST_NICKNAME);
		guest.signUp();
		logIn(GUEST);
	}

	/** Drops the inbox kept in memory, as a new process of the app would start. */
	public static void newProcess() throws Exception {
		Field instance = MessageData.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		MessageData.getInstance().initialize(RuntimeEnvironment.getApplication());
	}

	public static void logIn(String username) throws AVException {
		AVUser.logOut();
		AVUser.logIn(username, PASSWORD, WTUser.class);
	}

	/** The guest's request to the host; returns the visit id. */
	public static String request() throws AVException {
		String reply = AVCloud.callFunction("sendVisitRequest",
				map("guestUsername", GUEST, "hostUsername", HOST, "message", MESSAGE));
		return reply.substring("OK:visitID:".length());
	}

	/** A request the host accepted, so the visit has started. */
	public static String acceptedVisit() throws AVException {
		String visitID = request();
		AVCloud.callFunction("dealCouchReq", map("visitID", visitID, "reqStatus", 0L));
		return visitID;
	}

	/** Type 0: the guest rates the host; 1: the host rates the guest. */
	public static void rate(String visitID, int type, double rate, String comment) throws AVException {
		AVCloud.callFunction("setUserComments", map("visitID", visitID, "type", type, "rate", rate, "comment", comment,
				"username", type == 0 ? HOST : GUEST));
	}

	public static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}

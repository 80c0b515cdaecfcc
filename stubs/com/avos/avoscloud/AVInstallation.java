// Stand-in for the cloud SDK's AVInstallation: this install's record in the backend's _Installation class.
package com.avos.avoscloud;

import android.content.SharedPreferences;

import java.util.UUID;

public class AVInstallation extends AVObject {
	static AVInstallation current;

	public AVInstallation() {
		super("_Installation");
	}

	/** The id is made once per install and kept in the app's preferences. */
	public static synchronized AVInstallation getCurrentInstallation() {
		if (current == null) {
			SharedPreferences prefs = AVOSCloud.applicationContext.getSharedPreferences("avos", 0);
			String id = prefs.getString("installationId", null);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString("installationId", id).apply();
			}
			current = new AVInstallation();
			current.put("installationId", id);
			current.put("deviceType", "android");
		}
		return current;
	}

	public String getInstallationId() {
		return getString("installationId");
	}
}

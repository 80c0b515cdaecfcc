// Stand-in for the cloud SDK's PushService and the push server: a push to this device's installation
// arrives as the broadcast the app's receiver listens for.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushService {
	static Class<? extends Activity> defaultCallback;
	static final Map<String, Class<? extends Activity>> channels = new HashMap<>();

	public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
		defaultCallback = cls;
	}

	public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
		channels.put(channel, cls);
		AVInstallation.getCurrentInstallation().put("channels", new ArrayList<>(channels.keySet()));
	}

	/** Sends jsonData to the device whose installation id is installationId (only this one is reachable). */
	public static void push(String installationId, String jsonData) {
		final Context context = AVOSCloud.applicationContext;
		if (context == null || installationId == null
				|| !installationId.equals(AVInstallation.getCurrentInstallation().getInstallationId()))
			return;
		AVOSCloud.onMain(() -> {
			Intent intent = new Intent("com.msgbroadcastreceiver.action");
			intent.setPackage(context.getPackageName());
			intent.putExtra("com.avos.avoscloud.Data", jsonData);
			context.sendBroadcast(intent);
		});
	}
}

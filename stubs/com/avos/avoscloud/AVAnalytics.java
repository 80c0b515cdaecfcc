// Stand-in for the cloud SDK's AVAnalytics: usage statistics and crash reports, which go nowhere here.
package com.avos.avoscloud;

import android.content.Context;

public class AVAnalytics {
	public static void enableCrashReport(Context context, boolean enable) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}
}

/*
 * Builds and shows one system notification for each push type, opening a matching activity when
 * tapped: LoginActivity for logout, MessageActivity for new messages and MapActivity for any other
 * type. Each type uses a fixed notification id, so a later notification of the same type replaces
 * the earlier one instead of stacking. The title always comes from the you_got_messages string,
 * even for logout.
 */
package com.tallanix.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.tallanix.Defines;
import com.tallanix.R;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.messageactivity.MessageActivity;

public class WTNotificationManager {
	public static final int TYPE_NEW_MESSAGE	= 0;
	public static final int TYPE_LOGOUT			= 1;

	/**
	 * Fetched from the first context passed to make and reused after that.
	 */
	private static NotificationManager mNotificationManager;
	
	public static void make(Context context, int type, String text) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent resultIntent = new Intent(context, getClassByType(type));
		
		// Request code 0 with FLAG_UPDATE_CURRENT means a repeat for the same activity updates the
		// existing PendingIntent instead of creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Issue the notification.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getResources().getString(R.string.you_got_messages))
				.setContentText(text)
				.setTicker(text)
				.setDefaults(Notification.DEFAULT_ALL);

		mBuilder.setContentIntent(pendingIntent);
		// Tapping the notification also dismisses it.
		mBuilder.setAutoCancel(true);
		mNotificationManager.notify(getIdByType(type),
				mBuilder.getNotification());
	}
	
	private static int getIdByType(int type) {
		// Unknown types fall back to id 0.
		return	type == TYPE_LOGOUT ? Defines.NotificationId.LOGOUT :
			(type == TYPE_NEW_MESSAGE ? Defines.NotificationId.NEW_MESSAGE : 0);
	}
	
	private static Class<?> getClassByType(int type) {
		return	type == TYPE_LOGOUT ? LoginActivity.class :
					(type == TYPE_NEW_MESSAGE ? MessageActivity.class : MapActivity.class);
	
	}
}

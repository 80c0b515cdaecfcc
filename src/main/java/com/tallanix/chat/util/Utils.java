package com.tallanix.chat.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.tallanix.R;

/**
 * Small helpers of the chat screens.
 */
public class Utils {

	public static ProgressDialog showSpinnerDialog(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.chat_loading));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.show();
		return dialog;
	}

	/**
	 * True when there is no exception; otherwise it is logged.
	 */
	public static boolean filterException(Exception e) {
		if (e != null) {
			Log.e("chat", "chat failed", e);
			return false;
		}
		return true;
	}
}

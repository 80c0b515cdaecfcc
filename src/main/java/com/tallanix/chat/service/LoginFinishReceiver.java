/*
 * Sends an in-app broadcast, and setPackage limits delivery to receivers in this application's own
 * package.
 */
package com.tallanix.chat.service;

import android.content.Context;
import android.content.Intent;

/**
 * 通知应用内其他组件：登录流程已结束、主界面已打开。
 */
public class LoginFinishReceiver {

	private static final String ACTION = "com.tallanix.chat.LOGIN_FINISH";

	public static void broadcast(Context context) {
		context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
	}
}

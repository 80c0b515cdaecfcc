// Stand-in for the cloud SDK's AVException: the error a backend call answers with.
package com.avos.avoscloud;

/**
 * Only a few of the SDK's error codes are defined here.
 */
public class AVException extends Exception {
	public static final int OTHER_CAUSE = -1;
	public static final int OBJECT_NOT_FOUND = 101;
	public static final int OPERATION_FORBIDDEN = 119;
	public static final int SCRIPT_ERROR = 141;
	public static final int USERNAME_MISSING = 200;
	public static final int PASSWORD_MISSING = 201;
	public static final int USERNAME_TAKEN = 202;
	public static final int SESSION_MISSING = 206;
	public static final int USERNAME_PASSWORD_MISMATCH = 210;
	public static final int USER_DOESNOT_EXIST = 211;
	public static final int MOBILE_PHONE_NOT_FOUND = 213;
	public static final int USER_MOBILE_PHONENUMBER_TAKEN = 214;
	public static final int INVALID_SMS_CODE = 603;

	private final int code;

	public AVException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

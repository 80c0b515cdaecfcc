// Stand-in for the cloud SDK's AVUser: accounts in the backend's _User class, the signed-in user,
// and SMS codes (written to the log with tag "AVOS" instead of being texted).
package com.avos.avoscloud;

public class AVUser extends AVObject {
	static AVUser current;

	public AVUser() {
		super("_User");
	}

	public static AVUser getCurrentUser() {
		return current;
	}

	/** The signed-in user as cls; it becomes the current instance so every caller shares it. */
	public static <T extends AVUser> T getCurrentUser(Class<T> cls) {
		T user = cast(current, cls);
		current = user;
		return user;
	}

	public static <T extends AVUser> T cast(AVUser user, Class<T> cls) {
		if (user == null || cls.isInstance(user))
			return cls.cast(user);
		T t = newInstance(cls);
		t.objectId = user.objectId;
		t.createdAt = user.createdAt;
		t.updatedAt = user.updatedAt;
		t.data.putAll(user.data);
		t.dirty.addAll(user.dirty);
		return t;
	}

	public static AVQuery<AVUser> getQuery() {
		return new AVQuery<AVUser>("_User");
	}

	public static AVUser logIn(String username, String password) throws AVException {
		return logIn(username, password, AVUser.class);
	}

	public static <T extends AVUser> T logIn(String username, String password, Class<T> cls) throws AVException {
		T user = newInstance(cls);
		Store.logIn(user, username, password);
		current = user;
		return user;
	}

	public static void logOut() {
		current = null;
	}

	/** Creates the account, signs it in and sends an SMS code to verify its phone number. */
	public void signUp() throws AVException {
		Store.signUp(this);
		current = this;
	}

	public static void requestMobilePhoneVerify(String phone) throws AVException {
		Store.sendCode(Store.verifyCodes, phone);
	}

	public static void verifyMobilePhone(String code) throws AVException {
		Store.verifyPhone(code);
	}

	public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
		AVOSCloud.inBackground(() -> {
			Store.sendCode(Store.resetCodes, phone);
			return null;
		}, (r, e) -> callback.done(e));
	}

	public static void resetPasswordBySmsCodeInBackground(String code, String password, UpdatePasswordCallback callback) {
		AVOSCloud.inBackground(() -> {
			Store.resetPassword(code, password);
			return null;
		}, (r, e) -> callback.done(e));
	}

	public String getUsername() {
		return getString("username");
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public String getMobilePhoneNumber() {
		return getString("mobilePhoneNumber");
	}

	public void setMobilePhoneNumber(String phone) {
		put("mobilePhoneNumber", phone);
	}

	public String getEmail() {
		return getString("email");
	}

	public void setEmail(String email) {
		put("email", email);
	}
}

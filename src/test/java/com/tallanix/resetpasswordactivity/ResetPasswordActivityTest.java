/*
 * Robolectric test of resetting a password by SMS. A user with a phone number is signed up and
 * logged out, and LoginActivity starts ResetPasswordActivity. The code logged for the phone is
 * typed with a new password, and the user then logs in on the same login screen with that
 * password.
 */
package com.tallanix.resetpasswordactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.registeractivity.RegisterActivityTest;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void resetWithLoggedCodeThenLogInWithNewPassword() throws Exception {
		AVUser user = new AVUser();
		user.setUsername("frank01");
		user.setPassword("secret1");
		user.setMobilePhoneNumber("13800000006");
		user.signUp();
		// Logging out leaves no current user, so the final getCurrentUser check reflects the new
		// login.
		AVUser.logOut();

		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.resetPasswordButton).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class, started).setup().get();
		// Codes already logged for the phone are counted first, so the wait and get(sent) use the
		// first code this reset requested rather than an older one.
		int sent = RegisterActivityTest.smsCodes("13800000006").size();
		type(reset, R.id.phoneNumberEditText, "13800000006");
		reset.findViewById(R.id.button1).performClick();
		Wait.until(() -> RegisterActivityTest.smsCodes("13800000006").size() > sent);

		type(reset, R.id.verificationCode, RegisterActivityTest.smsCodes("13800000006").get(sent));
		type(reset, R.id.password, "newpass1");
		reset.findViewById(R.id.resetPasswordButton).performClick();
		Wait.until(() -> reset.isFinishing());

		type(login, R.id.username, "frank01");
		type(login, R.id.password, "newpass1");
		login.findViewById(R.id.loginButton).performClick();
		Wait.until(() -> login.isFinishing());
		assertEquals("frank01", AVUser.getCurrentUser().getUsername());
	}
}

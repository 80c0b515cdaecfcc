/*
 * Robolectric tests for phone registration. The backend's SMS gateway writes sent codes to the
 * "AVOS" log tag, so smsCodes recovers them from ShadowLog. Each test fills username, password and
 * phone, confirms the dialog to request a code, and waits for a code and for the form to lock. It
 * then registers with the right code or with a wrong one. ResetPasswordActivityTest reuses
 * smsCodes.
 */
package com.tallanix.registeractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.Wait;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	/** The SMS codes the backend "sent" to this phone, oldest first (its gateway writes them to the log). */
	public static List<String> smsCodes(String phone) {
		List<String> codes = new ArrayList<>();
		// Matches "SMS to", the phone, any non-digits and then six digits, capturing the digits; a
		// log line with the phone followed by ": 123456" yields "123456".
		Pattern p = Pattern.compile("SMS to " + phone + "\\D*(\\d{6})");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AVOS")) {
			Matcher m = p.matcher(item.msg);
			if (m.find()) {
				codes.add(m.group(1));
			}
		}
		return codes;
	}

	private static String smsCode(String phone) {
		List<String> codes = smsCodes(phone);
		// The last match is the newest code; the result is null if none was logged.
		return codes.isEmpty() ? null : codes.get(codes.size() - 1);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void registersWithPhoneAndLoggedSmsCode() throws Exception {
		Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.username, "dave01");
		type(activity, R.id.password, "secret1");
		type(activity, R.id.phoneNumber, "13800000004");
		activity.findViewById(R.id.getVerificationCode).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> smsCode("13800000004") != null && !activity.findViewById(R.id.username).isEnabled());

		type(activity, R.id.verificationCode, smsCode("13800000004"));
		activity.findViewById(R.id.registerButton).performClick();
		Wait.until(() -> activity.isFinishing());

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("dave01", AVUser.getCurrentUser().getUsername());
		// The backend user must also be marked as phone-verified by the registration.
		assertTrue(AVUser.getQuery().whereEqualTo("username", "dave01").getFirst().getBoolean("mobilePhoneVerified"));
	}

	@Test
	public void wrongCodeIsRefused() {
		Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.username, "erin01");
		type(activity, R.id.password, "secret1");
		type(activity, R.id.phoneNumber, "13800000005");
		activity.findViewById(R.id.getVerificationCode).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> smsCode("13800000005") != null && !activity.findViewById(R.id.username).isEnabled());

		// Picks a six-digit code that surely differs from the one sent.
		String wrong = smsCode("13800000005").equals("000000") ? "111111" : "000000";
		type(activity, R.id.verificationCode, wrong);
		activity.findViewById(R.id.registerButton).performClick();
		// Wait.idle lets the rejected attempt settle before checking that the activity is still
		// open.
		Wait.idle();

		assertTrue(!activity.isFinishing());
	}
}

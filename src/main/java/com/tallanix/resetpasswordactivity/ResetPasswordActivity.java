/*
 * Lets a user reset a forgotten password with a code sent by SMS. getVerificationCode requires an
 * 11-character phone number, disables the button, starts a countdown on it through mRunnable and
 * asks AVUser to send the code. If sending fails, the button is re-enabled at once.
 * onResetPasswordClick checks the new password and the code locally before submitting them, and
 * closes the screen on success. Analytics pause and resume follow the activity lifecycle.
 */
package com.tallanix.resetpasswordactivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.tallanix.ProgressDialog;
import com.tallanix.R;

public class ResetPasswordActivity extends SherlockActivity {

	private ProgressDialog mProgressDialog;
	private Button mButton;
	/**
	 * Seconds left on the resend countdown. mRunnable decrements it once per tick, and it is reset
	 * to 59 when it reaches zero or when the code request fails.
	 */
	private int i = 59;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);
		mButton = (Button) findViewById(R.id.button1);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Each run shows the count and reposts itself one second later. Starting from 59, the button
	 * shows 59 down to 1; on the next run the count is 0, so the button is re-enabled with the
	 * retry text, about a minute after the tap.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (i > 0) {
				mButton.setText(i
						+ getString(R.string.get_verification_code_later));
				--i;
				mButton.postDelayed(mRunnable, 1000);
			} else {
				mButton.setEnabled(true);
				mButton.setText(R.string.get_verification_code_again);
				i = 59;
			}
		}
	};

	public void getVerificationCode(View v) {
		EditText phoneNumText = (EditText) findViewById(R.id.phoneNumberEditText);
		String phoneNum = phoneNumText.getText().toString();
		// Only the length is checked, so any 11 characters pass this test.
		if (phoneNum.length() != 11) {
			Toast.makeText(this, R.string.phone_number_invalid,
					Toast.LENGTH_LONG).show();
		} else {
			// The button stays disabled until the countdown ends or the request fails, which
			// blocks repeated requests in the meantime.
			mButton.setEnabled(false);
			mButton.postDelayed(mRunnable, 1000);
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.show();
			AVUser.requestPasswordResetBySmsCodeInBackground(phoneNum,
					new RequestMobileCodeCallback() {

						@Override
						public void done(AVException e) {
							if (mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							if (e == null) {
								Toast.makeText(ResetPasswordActivity.this,
										R.string.validatioin_code_sent,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(ResetPasswordActivity.this,
										R.string.validatioin_code_sent_failed,
										Toast.LENGTH_LONG).show();
								// Let the user retry at once instead of waiting out the countdown,
								// which starts again from 59.
								mButton.setEnabled(true);
								mButton.setText(R.string.get_verification_code_again);
								mButton.removeCallbacks(mRunnable);
								i = 59;
							}
						}
					});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	public void onResetPasswordClick(View view){
		String password = ((EditText) findViewById(R.id.password)).getText().toString();
		String verifCode = ((EditText)findViewById(R.id.verificationCode)).getText().toString();
		// matches() must cover the whole string, so the password must be 6 to 12 ASCII letters or
		// digits: "abc123" passes, while "abc12" and "abc 123" fail.
		if (TextUtils.isEmpty(password) || !password.matches("[0-9a-zA-Z]{6,12}")) {
			Toast.makeText(this, R.string.password_invalid, Toast.LENGTH_LONG).show();
			return;
		} 
		
		// Only the length of the code is checked here; a wrong code comes back as an error in the
		// callback below.
		if (TextUtils.isEmpty(verifCode) || verifCode.length() != 6) {
			Toast.makeText(this, R.string.verification_failed, Toast.LENGTH_LONG).show();
			return;
		}
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
		AVUser.resetPasswordBySmsCodeInBackground(verifCode, password, new UpdatePasswordCallback() {
			
			@Override
			public void done(AVException e) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Any error, whatever its cause, shows the same verification_failed message and
				// keeps the screen open so the user can retry.
				if (e == null) {
					Toast.makeText(ResetPasswordActivity.this, R.string.reset_password_success, Toast.LENGTH_LONG).show();
					finish();
				} else {
					e.printStackTrace();
					Toast.makeText(ResetPasswordActivity.this, R.string.verification_failed, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        // Paired with AVAnalytics.onResume so the analytics session follows the screen's
        // visibility.
        AVAnalytics.onPause(this);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        AVAnalytics.onResume(this);	
	}
	
}

/*
 * Takes a username and password, rejects empty fields, and logs in on an AsyncTask behind a
 * progress dialog. The background step logs in, stores this device's installation id on the user
 * and saves it, caches the user and opens the chat session. Back on the main thread, success posts
 * a LoginEvent with the username and finishes with RESULT_OK; failure shows a toast. Registration
 * started here ends the same way once a user is logged in.
 */
package com.tallanix.loginactivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.service.chat.IM;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.events.WTEvents;
import com.tallanix.registeractivity.RegisterActivity;
import com.tallanix.resetpasswordactivity.ResetPasswordActivity;

import de.greenrobot.event.EventBus;

/**
 * Logs in with username and password. Callers only check AVUser.getCurrentUser() afterwards.
 */
public class LoginActivity extends SherlockActivity {

	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		mUsernameEditText = (EditText) findViewById(R.id.username);
		mPasswordEditText = (EditText) findViewById(R.id.password);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	public void onLoginClick(View v) {
		String username = mUsernameEditText.getText().toString();
		String password = mPasswordEditText.getText().toString();
		// Only emptiness is checked here; the server decides whether the values are correct.
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(this, R.string.username_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.password_invalid, Toast.LENGTH_LONG).show();
			return;
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();

		// The parameters are the username and then the password. The task returns the failure, or
		// null on success.
		new AsyncTask<String, Void, AVException>() {
			@Override
			protected AVException doInBackground(String... params) {
				// Only AVException is caught, so only that kind reaches onPostExecute as a failure
				// toast.
				try {
					// As RegisterActivity does: the installation id lets the logout push find this device.
					WTUser user = AVUser.logIn(params[0], params[1], WTUser.class);
					user.setInstallationId(AVInstallation.getCurrentInstallation().getInstallationId());
					user.save();

					CacheService.registerUser(AVUser.getCurrentUser());
					// This runs on the worker thread, so the first call to the IM connection
					// listener comes from that thread.
					IM.getInstance().open(user.getUsername());
				} catch (AVException e) {
					e.printStackTrace();
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(AVException result) {
				// The check avoids dismissing a dialog that is no longer shown.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (result == null) {
					EventBus.getDefault().post(new WTEvents.LoginEvent()
							.setUsername(AVUser.getCurrentUser().getUsername()));
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_LONG).show();
				}
			}
		}.execute(username, password);
	}

	public void onRegisterClick(View v) {
		startActivityForResult(new Intent(this, RegisterActivity.class),
				Defines.IntentRequestCode.REGISTER_ACTIVITY);
	}

	public void onResetPasswordClick(View v) {
		startActivity(new Intent(this, ResetPasswordActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked: coming back from registration finishes this screen
		// whenever a current user exists.
		super.onActivityResult(requestCode, resultCode, data);
		// RegisterActivity leaves the new user logged in, whether verified or not.
		if (requestCode == Defines.IntentRequestCode.REGISTER_ACTIVITY
				&& AVUser.getCurrentUser() != null) {
			EventBus.getDefault().post(new WTEvents.LoginEvent()
					.setUsername(AVUser.getCurrentUser().getUsername()));
			setResult(RESULT_OK);
			finish();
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

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}

/*
 * Shows one of two fixed texts with a matching title. The text is picked once in onCreate from the
 * "type" extra. The Up button closes the screen, and pauses and resumes are reported to
 * AVAnalytics.
 */
package com.tallanix.disclaimeractivity;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.tallanix.Defines;
import com.tallanix.R;

/**
 * Shows the registration agreement or the privacy policy, chosen by the "type" extra (the href of
 * the link tapped in RegisterActivity).
 */
public class DisclaimerActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer_layout);
		// Calling equals on the constant makes a missing extra compare false. Anything but the
		// policy code, null included, shows the agreement.
		boolean policy = Defines.IntentRequestCode.POLICY_ACTIVITY.equals(getIntent().getStringExtra("type"));
		getSupportActionBar().setTitle(policy ? R.string.privacy_policy_title : R.string.registration_agreement_title);
		((TextView) findViewById(R.id.disclaimerText)).setText(policy ? R.string.privacy_policy_text
				: R.string.registration_agreement_text);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Every menu item is reported as handled, not only Up.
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

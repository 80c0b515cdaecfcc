/*
 * Shows a fixed About screen and fills its version line from the installed package's versionName.
 * The action-bar Up button closes it, and each pause and resume is reported to AVAnalytics.
 */
package com.tallanix.aboutusactivity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.tallanix.R;

/**
 * The About screen: the app's name, version and a short description.
 */
public class AboutusActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus_layout);
		try {
			// Flag 0 asks for no extra package details, since only versionName is read. If the
			// package cannot be found, the version text keeps whatever the layout gives it.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.versionText)).setText(getString(R.string.version_format, version));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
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

/*
 * Signs up a user, opens the "me" page and checks that its about button starts AboutusActivity. It
 * then checks that the version text there is the version_format string filled with "1.0".
 */
package com.tallanix.aboutusactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.avos.avoscloud.AVUser;
import com.tallanix.R;
import com.tallanix.mineactivity.MineActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutusActivityTest {

	@Test
	public void aboutOpensFromTheMePage() throws Exception {
		AVUser user = new AVUser();
		user.setUsername("about01");
		user.setPassword("secret1");
		user.signUp();
		Activity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		// Dequeues the profile start so the next getNextStartedActivity returns the about screen's
		// intent.
		shadowOf(mine).getNextStartedActivity(); // the first visit opens the profile

		mine.findViewById(R.id.aboutusButton).performClick();

		Intent started = shadowOf(mine).getNextStartedActivity();
		assertEquals(AboutusActivity.class.getName(), started.getComponent().getClassName());
		Activity about = Robolectric.buildActivity(AboutusActivity.class, started).setup().get();
		// The expected text comes from the same format resource, so the check holds whatever the
		// format's wording.
		assertEquals(about.getString(R.string.version_format, "1.0"),
				((TextView) about.findViewById(R.id.versionText)).getText().toString());
	}
}

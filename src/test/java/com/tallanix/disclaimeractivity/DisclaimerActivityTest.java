/*
 * Checks that each clickable link in the registration screen's text opens the disclaimer screen
 * with the matching string resource. The helper builds the registration activity and clicks the
 * span at a given index. It then feeds the intent that click started into a fresh disclaimer
 * activity and reads its text back.
 */
package com.tallanix.disclaimeractivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.tallanix.R;
import com.tallanix.registeractivity.RegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {

	/**
	 * Each call builds its own RegisterActivity, so the two calls share no state. The test relies
	 * on span 0 being the agreement link and span 1 the privacy link, in the order getSpans
	 * returns them over the whole text.
	 */
	private static String openLink(int index) {
		Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		TextView links = (TextView) register.findViewById(R.id.registerText);
		Spanned text = (Spanned) links.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		spans[index].onClick(links);

		// Building the disclaimer from the recorded intent gives it the same extras it would
		// receive on a device.
		Intent started = shadowOf(register).getNextStartedActivity();
		Activity disclaimer = Robolectric.buildActivity(DisclaimerActivity.class, started).setup().get();
		return ((TextView) disclaimer.findViewById(R.id.disclaimerText)).getText().toString();
	}

	@Test
	public void eachLinkShowsItsText() {
		// A plain Activity that is never set up is enough to resolve string resources for the
		// expected values.
		Activity any = Robolectric.buildActivity(Activity.class).get();
		assertEquals(any.getString(R.string.registration_agreement_text), openLink(0));
		assertEquals(any.getString(R.string.privacy_policy_text), openLink(1));
	}
}

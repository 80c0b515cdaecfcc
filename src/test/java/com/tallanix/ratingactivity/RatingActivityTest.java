/*
 * Robolectric test of mutual rating after a visit. setUp stores the two users and an accepted
 * visit. The guest and then the host open the rating screen from the inbox row's rate link, set
 * stars by a simulated touch, add a comment and commit. The backend's rating values are then
 * checked for each side.
 */
package com.tallanix.ratingactivity;

import static com.tallanix.TwoUsers.GUEST;
import static com.tallanix.TwoUsers.HOST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.mapactivity.RatingView;
import com.tallanix.messagetab.Inbox;
import com.tallanix.utils.CloudUtils;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

	@Before
	public void setUp() throws Exception {
		TwoUsers.store();
		TwoUsers.acceptedVisit();
	}

	/** From the inbox row's rate link: stars by touch, a comment, commit. */
	private static void rateFromInbox(int side, double stars, String comment) {
		Inbox inbox = new Inbox(1);
		inbox.row().findViewById(R.id.rateText).performClick();
		Intent intent = shadowOf(inbox.tab).getNextStartedActivity();
		rate(Robolectric.buildActivity(RatingActivity.class, intent).setup().get(), side, stars, comment);
		inbox.controller.pause().stop().destroy();
	}

	/** On the rating screen: stars by touch on one's own side, a comment, commit; waits until it closes. */
	public static void rate(RatingActivity rating, int side, double stars, String comment) {
		// side is the id of the guest or host panel, and the RatingView inside it receives the
		// touch.
		RatingView view = (RatingView) rating.findViewById(side).findViewById(R.id.ratingView);
		int starWidth = view.findViewById(R.id.imageView1).getWidth();
		assertTrue(starWidth > 0);
		// A touch one pixel past stars star-widths sets that rating; with a 40-pixel star and 4.5
		// stars, x is 181.
		float x = (float) (starWidth * stars) + 1;
		// Down and up at the same point, ten milliseconds apart, make the tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		assertEquals(stars, view.getRating(), 0.001);
		((EditText) rating.findViewById(R.id.comment)).setText(comment);
		((ViewGroup) rating.findViewById(R.id.editComment)).getChildAt(1).performClick();

		// Committing runs asynchronously; the screen must then finish with RESULT_OK.
		Wait.until(rating::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
	}

	@Test
	public void guestAndHostRateEachOther() throws Exception {
		rateFromInbox(R.id.guestRating, 4.5, "Great host");
		Inbox.switchTo(HOST);
		rateFromInbox(R.id.hostRating, 4, "Tidy guest");

		assertEquals(4.5, CloudUtils.getGuestRating(HOST), 0.001); // what guests gave him as a host
		assertEquals(4.0, CloudUtils.getHostRating(GUEST), 0.001); // what hosts gave him as a guest
	}
}

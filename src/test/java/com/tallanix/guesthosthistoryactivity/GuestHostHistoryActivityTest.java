/*
 * Checks the visit history from both sides of one accepted visit, which carries a stored rating of
 * 4.5 with the comment Great host. The host opens his history, sees that rating, taps the row to
 * open RatingActivity and rates the guest 4 with a comment. The result comes back in Android's
 * order: restart, result, resume. The row still shows the 4.5 rating, the next tap's intent
 * carries the host's new comment, and the guest's history shows 4.0 with that comment.
 */
package com.tallanix.guesthosthistoryactivity;

import static com.tallanix.TwoUsers.GUEST;
import static com.tallanix.TwoUsers.GUEST_NICKNAME;
import static com.tallanix.TwoUsers.HOST;
import static com.tallanix.TwoUsers.HOST_NICKNAME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.mapactivity.RatingView;
import com.tallanix.ratingactivity.RatingActivity;
import com.tallanix.ratingactivity.RatingActivityTest;

@RunWith(RobolectricTestRunner.class)
public class GuestHostHistoryActivityTest {

	@Before
	public void setUp() throws Exception {
		// Stores both users, makes an accepted visit between them and records its rating, so each
		// test starts from that one visit.
		TwoUsers.store();
		String visitID = TwoUsers.acceptedVisit();
		TwoUsers.rate(visitID, 0, 4.5, "Great host");
	}

	/** The history the Me page opens for its host or guest stars. */
	private static ActivityController<GuestHostHistoryActivity> open(String type, String username) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuestHostHistoryActivity.class)
				.putExtra("type", type).putExtra("username", username);
		return Robolectric.buildActivity(GuestHostHistoryActivity.class, intent).setup();
	}

	/** Waits for the history's one row and returns it. */
	private static View row(GuestHostHistoryActivity activity) {
		ListView list = activity.getListView();
		// Polls until exactly one data row exists, with header and footer views subtracted. It
		// then inflates that row fresh from the adapter so it reflects current data.
		Wait.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}

	/** Taps the row and returns the RatingActivity it starts. */
	private static ShadowActivity.IntentForResult tap(GuestHostHistoryActivity activity, View row) {
		ListView list = activity.getListView();
		// Clicks the first data position, just after the headers, passing the row as the clicked
		// view.
		list.performItemClick(row, list.getHeaderViewsCount(), 0);
		// The history starts RatingActivity for a result. The request is read here so it can be
		// reused to return that result.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static void assertRow(View row, String nickname, double rating, String comment) {
		assertEquals(nickname, ((TextView) row.findViewById(R.id.nicknameTextView)).getText().toString());
		// Ratings are doubles, so they are compared with a 0.001 tolerance.
		assertEquals(rating, ((RatingView) row.findViewById(R.id.ratingView)).getRating(), 0.001);
		assertEquals(comment, ((TextView) row.findViewById(R.id.commentTextView)).getText().toString());
	}

	/** The host rates the guest from his history; back on it, the visit shows once, with his comment. */
	@Test
	public void hostRatesFromTheHistoryAndEachSideSeesWhatTheOtherSaid() throws Exception {
		TwoUsers.logIn(HOST);
		ActivityController<GuestHostHistoryActivity> controller = open("host", HOST);
		GuestHostHistoryActivity history = controller.get();
		View row = row(history);
		assertRow(row, GUEST_NICKNAME, 4.5, "Great host");

		ShadowActivity.IntentForResult started = tap(history, row);
		RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, started.intent).setup().get();
		RatingActivityTest.rate(rating, R.id.hostRating, 4, "Tidy guest");
		// back on the history: restarted, then the result, as Android orders them
		controller.pause().stop().restart();
		// The result reuses the request's intent and carries the code and data that RatingActivity
		// set.
		shadowOf(history).receiveResult(started.intent, shadowOf(rating).getResultCode(), shadowOf(rating).getResultIntent());
		controller.resume();
		// Each poll taps a freshly read row and checks the hostComment extra in the started
		// intent. It passes only once the history has reloaded with the new comment.
		Wait.until(() -> "Tidy guest".equals(tap(history, row(history)).intent.getStringExtra("hostComment")));
		Wait.idle();
		// The host's own rating leaves the 4.5 shown on his side unchanged.
		assertRow(row(history), GUEST_NICKNAME, 4.5, "Great host");

		TwoUsers.logIn(GUEST);
		// Logged in as the guest, his history shows the host's nickname with the 4 he was given
		// and the host's comment.
		assertRow(row(open("guest", GUEST).get()), HOST_NICKNAME, 4.0, "Tidy guest");
	}
}

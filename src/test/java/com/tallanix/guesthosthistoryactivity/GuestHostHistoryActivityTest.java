package com.tallanix.guesthosthistoryactivity;

import static com.tallanix.TwoUsers.GUEST;
import static com.tallanix.TwoUsers.GUEST_NICKNAME;
import static com.tallanix.TwoUsers.HOST;
import static com.tallanix.TwoUsers.HOST_NICKNAME;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.mapactivity.RatingView;

@RunWith(RobolectricTestRunner.class)
public class GuestHostHistoryActivityTest {

	@Before
	public void setUp() throws Exception {
		TwoUsers.store();
		String visitID = TwoUsers.acceptedVisit();
		TwoUsers.rate(visitID, 0, 4.5, "Great host");
		TwoUsers.rate(visitID, 1, 4.0, "Tidy guest");
	}

	/** The history the Me page opens for its host or guest stars; returns its one row. */
	private static View history(String type, String username) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuestHostHistoryActivity.class)
				.putExtra("type", type).putExtra("username", username);
		GuestHostHistoryActivity activity = Robolectric.buildActivity(GuestHostHistoryActivity.class, intent).setup().get();
		ListView list = activity.getListView();
		Wait.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
	}

	private static void assertRow(View row, String nickname, double rating, String comment) {
		assertEquals(nickname, ((TextView) row.findViewById(R.id.nicknameTextView)).getText().toString());
		assertEquals(rating, ((RatingView) row.findViewById(R.id.ratingView)).getRating(), 0.001);
		assertEquals(comment, ((TextView) row.findViewById(R.id.commentTextView)).getText().toString());
	}

	@Test
	public void hostAndGuestHistoriesShowWhatTheOtherSideSaid() throws Exception {
		TwoUsers.logIn(HOST);
		assertRow(history("host", HOST), GUEST_NICKNAME, 4.5, "Great host");
		TwoUsers.logIn(GUEST);
		assertRow(history("guest", GUEST), HOST_NICKNAME, 4.0, "Tidy guest");
	}
}

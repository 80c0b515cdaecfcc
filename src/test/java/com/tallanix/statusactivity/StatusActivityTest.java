package com.tallanix.statusactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.homepageactivity.HomepageActivity;
import com.tallanix.homepageactivity.HomepageActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

	/** Opens the feed as the current user and taps its first status. */
	static StatusActivity openFirstStatus(HomepageActivity feed) {
		final ListView list = ((PullToRefreshListView) feed.findViewById(R.id.homepagelistView)).getRefreshableView();
		Wait.until(() -> HomepageActivityTest.rows(list).getCount() > 0 && HomepageActivityTest.viewOfRow(list, 0) != null);
		int position = list.getHeaderViewsCount();
		list.performItemClick(HomepageActivityTest.viewOfRow(list, 0), position, list.getItemIdAtPosition(position));
		Intent intent = shadowOf(feed).getNextStartedActivityForResult().intent;
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
		Wait.idle();
		return status;
	}

	private static void sendInPopup(String text) {
		PopupWindow popup = ShadowApplication.getInstance().getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.dianping_edit)).setText(text);
		popup.getContentView().findViewById(R.id.dianping_button).performClick();
	}

	@Test
	public void likeCommentAndReply() throws Exception {
		HomepageActivityTest.signUp("bob", "Bob");
		HomepageActivityTest.post("hello");
		HomepageActivity feed = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		final StatusActivity status = openFirstStatus(feed);
		final TextView likes = (TextView) status.findViewById(R.id.talk_likeTextView);
		final TextView comments = (TextView) status.findViewById(R.id.talk_commentTextView);
		assertEquals("0", likes.getText().toString());

		status.findViewById(R.id.talk_likeLinearLayout).performClick();
		assertEquals("1", likes.getText().toString());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", "bob");
		params.put("statusId", AVQuery.getQuery("_Status").getFirst().getObjectId());
		Wait.until(() -> isLiked(params));

		status.findViewById(R.id.talk_commentLinearLayout).performClick();
		sendInPopup("nice place");
		final ListView list = ((PullToRefreshListView) status.findViewById(R.id.talk_about_listviews)).getRefreshableView();
		final int first = list.getHeaderViewsCount();
		Wait.until(() -> list.getCount() > first && list.getChildAt(first - list.getFirstVisiblePosition()) != null);
		assertEquals("1", comments.getText().toString());
		View row = list.getChildAt(first - list.getFirstVisiblePosition());
		assertEquals("Bob: nice place", ((TextView) row.findViewById(R.id.talk_about_textview)).getText().toString());

		row.performClick();
		sendInPopup("thanks");
		Wait.until(() -> list.getChildAt(first + 1 - list.getFirstVisiblePosition()) != null);
		View reply = list.getChildAt(first + 1 - list.getFirstVisiblePosition());
		assertEquals("Bob " + status.getString(R.string.reply) + " Bob: thanks",
				((TextView) reply.findViewById(R.id.talk_about_textview)).getText().toString());
		assertEquals(2, AVQuery.getQuery("StatusCommentItem").count());
	}

	private static boolean isLiked(Map<String, Object> params) {
		try {
			return Boolean.TRUE.equals(AVCloud.callFunction("isLike", params));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void onlyTheAuthorDeletesAndTheFeedDropsIt() throws Exception {
		HomepageActivityTest.signUp("carol", "Carol");
		HomepageActivityTest.post("to be deleted");
		AVUser.logOut();
		HomepageActivityTest.signUp("dave", "Dave");
		HomepageActivity feed = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		StatusActivity other = openFirstStatus(feed);
		assertEquals(null, shadowOf(other).getOptionsMenu().findItem(R.id.delete));

		AVUser.logOut();
		AVUser.logIn("carol", "secret");
		final StatusActivity own = openFirstStatus(feed);
		shadowOf(own).clickMenuItem(R.id.delete);
		Wait.until(() -> own.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
		assertEquals(0, AVQuery.getQuery("_Status").count());
		shadowOf(feed).receiveResult(own.getIntent(), shadowOf(own).getResultCode(), shadowOf(own).getResultIntent());
		final ListView list = ((PullToRefreshListView) feed.findViewById(R.id.homepagelistView)).getRefreshableView();
		assertEquals(0, HomepageActivityTest.rows(list).getCount());
	}
}

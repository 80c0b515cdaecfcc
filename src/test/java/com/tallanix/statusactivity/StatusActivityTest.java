/*
 * Robolectric tests of StatusActivity, the screen of one posted status, reached through Feed
 * helpers that sign up, post and open the first status in HomepageActivity. They cover liking and
 * commenting, with a redirect to LoginActivity while logged out, and replying to a comment. They
 * also cover a Delete item that is missing for another user and whose RESULT_OK makes the feed
 * drop the row, a delete refused after a logout push, and an authorless comment shown in a
 * recycled row.
 */
package com.tallanix.statusactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.Feed;
import com.tallanix.OptionsMenu;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.homepageactivity.HomepageActivity;
import com.tallanix.loginactivity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

	/**
	 * This takes the most recent popup window, so it must run right after the click that opened
	 * the comment popup; it then fills the edit field and taps the send button.
	 */
	private static void sendInPopup(String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) popup.getContentView().findViewById(R.id.dianping_edit)).setText(text);
		popup.getContentView().findViewById(R.id.dianping_button).performClick();
	}

	/** A user who registered in the app and has no nickname yet, logged out, likes after logging in from the status. */
	@Test
	public void likeCommentAndReply() throws Exception {
		Feed.signUp("bob", null);
		Feed.post("hello");
		AVUser.logOut();
		HomepageActivity feed = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		final StatusActivity status = Feed.openFirstStatus(feed);
		final TextView likes = (TextView) status.findViewById(R.id.talk_likeTextView);
		final TextView comments = (TextView) status.findViewById(R.id.talk_commentTextView);
		// While logged out, the tap starts LoginActivity for a result and leaves the count at 0.
		status.findViewById(R.id.talk_likeLinearLayout).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(status).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("0", likes.getText().toString());
		// Logging in through AVUser directly, without completing LoginActivity, makes the next tap
		// on the same screen count as bob's.
		AVUser.logIn("bob", "secret");

		status.findViewById(R.id.talk_likeLinearLayout).performClick();
		// The count is checked straight after the tap; the backend's own like record is only
		// polled for below.
		assertEquals("1", likes.getText().toString());
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("username", "bob");
		params.put("statusId", AVQuery.getQuery("_Status").getFirst().getObjectId());
		Wait.until(() -> isLiked(params));

		status.findViewById(R.id.talk_commentLinearLayout).performClick();
		sendInPopup("nice place");
		final ListView list = ((PullToRefreshListView) status.findViewById(R.id.talk_about_listviews)).getRefreshableView();
		// Since no nickname was given at sign-up, the row is expected to show the username bob.
		Wait.until(() -> "bob: nice place".equals(rowText(list, 0)));
		assertEquals("1", comments.getText().toString());

		// getChildAt counts from the first visible row, so comment 0 is the child at header count
		// minus first visible position; with one header and no scrolling, that is child 1.
		list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performClick();
		sendInPopup("thanks");
		String reply = "bob " + status.getString(R.string.reply) + " bob: thanks";
		Wait.until(() -> reply.equals(rowText(list, 1)));
		assertEquals(2, AVQuery.getQuery("StatusCommentItem").count());
		assertEquals("bob", AVQuery.getQuery("StatusCommentItem").whereEqualTo("text", "thanks").getFirst().getString("nickName"));
	}

	/** The text a comment row shows, once laid out. */
	private static String rowText(ListView list, int row) {
		// This uses the same index rule with the row added, and returns null while the row is not
		// laid out or lacks the text view, so callers keep polling.
		View view = list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
		TextView text = view == null ? null : (TextView) view.findViewById(R.id.talk_about_textview);
		return text == null ? null : text.getText().toString();
	}

	private static boolean isLiked(Map<String, Object> params) {
		// Any failure of the cloud call is rethrown unchecked, which ends the test instead of
		// reading as not liked.
		try {
			return Boolean.TRUE.equals(AVCloud.callFunction("isLike", params));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void onlyTheAuthorDeletesAndTheFeedDropsIt() throws Exception {
		Feed.signUp("carol", "Carol");
		Feed.post("to be deleted");
		AVUser.logOut();
		Feed.signUp("dave", "Dave");
		HomepageActivity feed = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		StatusActivity other = Feed.openFirstStatus(feed);
		// A fresh RoboMenu filled by onCreateOptionsMenu shows which items dave's screen offers.
		RoboMenu menu = new RoboMenu(other);
		other.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.delete));

		AVUser.logOut();
		AVUser.logIn("carol", "secret");
		final StatusActivity own = Feed.openFirstStatus(feed);
		OptionsMenu.click(own, R.id.delete);
		Wait.until(() -> own.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
		assertEquals(0, AVQuery.getQuery("_Status").count());
		// This hands the finished screen's result to the feed as the framework would, and that
		// result is what makes the feed remove the row.
		shadowOf(feed).receiveResult(own.getIntent(), shadowOf(own).getResultCode(), shadowOf(own).getResultIntent());
		final ListView list = ((PullToRefreshListView) feed.findViewById(R.id.homepagelistView)).getRefreshableView();
		assertEquals(0, Feed.rows(list).getCount());
	}

	/** The author, logged out by a push while on the status, taps Delete: the server refuses, so the screen stays. */
	@Test
	public void deleteRefusedKeepsTheScreenAndTheStatus() throws Exception {
		Feed.signUp("erin", "Erin");
		Feed.post("still here");
		HomepageActivity feed = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		final StatusActivity own = Feed.openFirstStatus(feed);
		RoboMenu menu = new RoboMenu(own);
		// The menu is built while erin is still logged in, so the Delete item exists when it is
		// selected after the logout.
		own.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		PushService.push(AVInstallation.getCurrentInstallation().getInstallationId(),
				"{\"alert\":\"bye\",\"username\":\"erin\",\"tag\":\"logout\"}");
		Wait.until(() -> AVUser.getCurrentUser() == null);
		own.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.delete));
		Wait.until(() -> own.getString(R.string.something_wrong).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(own.isFinishing());
		assertEquals(1, AVQuery.getQuery("_Status").count());
	}

	/** A comment whose author is gone, scrolled into a recycled row, shows nothing of another comment. */
	@Test
	public void commentWithoutAuthorClearsTheRecycledRow() throws Exception {
		Feed.signUp("fay", "Fay");
		Feed.post("many comments");
		String statusId = AVQuery.getQuery("_Status").getFirst().getObjectId();
		// This makes thirteen comments, c0 to c12; only c12 has a null source, and it is expected
		// last, reached by scrolling.
		for (int i = 0; i <= 12; i++) {
			StatusCommentItem comment = new StatusCommentItem();
			comment.put("text", "c" + i);
			comment.put("parentStatusId", statusId);
			comment.put("source", i < 12 ? AVUser.getCurrentUser() : null);
			comment.save();
		}
		StatusActivity status = Feed.openFirstStatus(Robolectric.buildActivity(HomepageActivity.class).setup().get());
		final ListView list = ((PullToRefreshListView) status.findViewById(R.id.talk_about_listviews)).getRefreshableView();
		Wait.until(() -> "Fay: c0".equals(rowText(list, 0)));
		// The list scrolls 40 pixels at a time, at most 100 steps, until the last row is visible,
		// so c12's row reuses a view that held another comment.
		for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(40);
		}
		// An empty string rather than null means the row is laid out and its text view was
		// cleared.
		assertEquals("", rowText(list, 12));
	}
}

/*
 * Tests the home feed, a pull-to-refresh list of statuses. The first page holds five, newest
 * first. Pulling up at the bottom loads the sixth, and pulling down at the top reloads to five led
 * by a newer status. Other tests show a text-only status whose comments object was deleted, a push
 * for the signed-in user that changes the message icon, and the back key needing two presses to
 * finish.
 */
package com.tallanix.homepageactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.Feed;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.services.AlbumData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {

	/**
	 * Reads the content of the row's AlbumData item, found through the Feed helper.
	 */
	private static String contentOfRow(ListView list, int row) {
		return ((AlbumData) Feed.rows(list).getItem(row)).mContent;
	}

	/** A finger pulling the list from one height to another. */
	private static void drag(PullToRefreshListView view, float fromY, float toY) {
		// All events share one down time t. Ten moves split the distance evenly, 10 ms apart, and
		// the up lands at t + 200. For example, 450 to 10 moves 44 px per step, so the fifth move
		// ends at 230.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void feedShowsStatusesPullDownReloadsAndPullUpLoadsMore() throws Exception {
		Feed.signUp("alice", "Alice");
		for (int i = 1; i <= 6; i++) {
			Feed.post("status " + i);
			// Sleeps 5 ms between posts so the statuses are apart in time, which keeps their
			// newest-first order fixed.
			SystemClock.sleep(5);
		}
		// The feed is then opened with no user signed in.
		AVUser.logOut();

		HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.homepagelistView);
		final ListView list = ptr.getRefreshableView();
		// the first page of five, newest first
		Wait.until(() -> Feed.rows(list).getCount() == 5 && Feed.viewOfRow(list, 0) != null);
		assertEquals("status 6", contentOfRow(list, 0));
		TextView nickname = (TextView) Feed.viewOfRow(list, 0).findViewById(R.id.nicknameTextView);
		assertEquals("Alice", nickname.getText().toString());

		// Scrolls to the last data row, after the headers, so the upward drag counts as a pull
		// from the bottom.
		list.setSelection(list.getHeaderViewsCount() + Feed.rows(list).getCount() - 1);
		Wait.idle();
		// Dragging from 450 to 10 pulls up. With six statuses stored, the next page adds one row,
		// the oldest.
		drag(ptr, 450, 10);
		Wait.until(() -> Feed.rows(list).getCount() == 6);
		assertEquals("status 1", contentOfRow(list, 5));

		// Posting as alice and logging out again adds a seventh status the list has not seen.
		AVUser.logIn("alice", "secret");
		Feed.post("status 7");
		AVUser.logOut();
		list.setSelection(0);
		Wait.idle();
		// A drag from 10 to 450 at the top pulls down. The reload returns to one page of five, now
		// led by status 7.
		drag(ptr, 10, 450);
		Wait.until(() -> Feed.rows(list).getCount() == 5 && "status 7".equals(contentOfRow(list, 0)));
	}

	/** A status sent by another client with text only, whose comments object is gone, still shows. */
	@Test
	public void statusWithoutImagesOrCommentsObjectShows() throws Exception {
		Feed.signUp("kate", "Kate");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("text", "text only");
		// The status is built with only text and source, as another client would send it, then
		// published to the public inbox.
		data.put("source", AVUser.getCurrentUser());
		AVStatus status = AVStatus.createStatusWithData(data);
		status.setInboxType("public");
		status.save();
		// Deletes the StatusComments object named by the status's commentsId, so the feed meets a
		// status whose comments object is gone.
		AVObject.createWithoutData("StatusComments", status.getString("commentsId")).delete();

		HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		final ListView list = Feed.list(activity.findViewById(R.id.homepagelistView));
		Wait.until(() -> Feed.rows(list).getCount() == 1);
		assertEquals("text only", contentOfRow(list, 0));
	}

	@Test
	public void newMessagePushLightsTheMessageIcon() throws Exception {
		Feed.signUp("jane", "Jane");
		HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		// A RoboMenu filled by onCreateOptionsMenu gives the test the message item whose icon is
		// checked.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Pushes a payload with the signed-in username and the msgreceiver tag to this
		// installation. The wait passes once the message item's icon is created from has_msg.
		PushService.push(AVInstallation.getCurrentInstallation().getInstallationId(),
				"{\"alert\":\"New request\",\"username\":\"jane\",\"tag\":\"msgreceiver\"}");
		Wait.until(() -> shadowOf(menu.findItem(R.id.action_message).getIcon()).getCreatedFromResId() == R.drawable.has_msg);
	}

	@Test
	public void backOnceStaysBackTwiceLeaves() {
		HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		// The first press only shows the press-again toast, and the second press finishes the
		// activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}

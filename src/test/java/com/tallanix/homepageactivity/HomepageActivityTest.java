package com.tallanix.homepageactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.services.AlbumData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {

	/** Posts a public status as the current user, as PostStatusActivity does, and waits for it. */
	static void post(String text) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("text", text);
		data.put("images", new ArrayList<AVObject>());
		AVStatus status = AVStatus.createStatusWithData(data);
		status.setQuery(AVUser.getQuery());
		status.setInboxType("public");
		final boolean[] sent = { false };
		status.sendInBackgroundWithBlock(new SaveCallback() {
			@Override
			public void done(AVException e) {
				sent[0] = e == null;
			}
		});
		Wait.until(() -> sent[0]);
	}

	static void signUp(String username, String nickname) throws AVException {
		WTUser user = new WTUser();
		user.setUsername(username);
		user.setPassword("secret");
		user.setNickname(nickname);
		user.signUp();
	}

	/** The feed's own adapter, without the list's header and footer rows. */
	static HomepageAdapter rows(ListView list) {
		return (HomepageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String contentOfRow(ListView list, int row) {
		return ((AlbumData) rows(list).getItem(row)).mContent;
	}

	/** The view the list shows for a row of the feed, once laid out. */
	static View viewOfRow(ListView list, int row) {
		return list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
	}

	private static void drag(PullToRefreshListView view, float fromY, float toY) {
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
		signUp("alice", "Alice");
		for (int i = 1; i <= 6; i++) {
			post("status " + i);
			SystemClock.sleep(5);
		}
		AVUser.logOut();

		HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		final PullToRefreshListView ptr = (PullToRefreshListView) activity.findViewById(R.id.homepagelistView);
		final ListView list = ptr.getRefreshableView();
		// the first page of five, newest first
		Wait.until(() -> rows(list).getCount() == 5);
		assertEquals("status 6", contentOfRow(list, 0));
		Wait.until(() -> viewOfRow(list, 0) != null);
		TextView nickname = (TextView) viewOfRow(list, 0).findViewById(R.id.nicknameTextView);
		assertEquals("Alice", nickname.getText().toString());

		list.setSelection(list.getAdapter().getCount() - 1);
		Wait.idle();
		drag(ptr, 600, 50);
		Wait.until(() -> rows(list).getCount() == 6);
		assertEquals("status 1", contentOfRow(list, 5));

		AVUser.logIn("alice", "secret");
		post("status 7");
		AVUser.logOut();
		list.setSelection(0);
		Wait.idle();
		drag(ptr, 50, 600);
		Wait.until(() -> rows(list).getCount() == 5 && "status 7".equals(contentOfRow(list, 0)));
	}

	@Test
	public void backOnceStaysBackTwiceLeaves() {
		HomepageActivity activity = Robolectric.buildActivity(HomepageActivity.class).setup().get();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}

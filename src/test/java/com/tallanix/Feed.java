package com.tallanix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.homepageactivity.HomepageActivity;
import com.tallanix.homepageactivity.HomepageAdapter;
import com.tallanix.statusactivity.StatusActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Users and statuses stored through the AVOS stand-in, and the rows of the feed and the album. */
public final class Feed {
	private Feed() {
	}

	public static void signUp(String username, String nickname) throws AVException {
		WTUser user = new WTUser();
		user.setUsername(username);
		user.setPassword("secret");
		user.setNickname(nickname);
		user.signUp();
	}

	/** Posts a public status as the current user, as PostStatusActivity does, and waits for it. */
	public static void post(String text, List<AVObject> images) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("text", text);
		data.put("images", images);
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

	public static void post(String text) {
		post(text, new ArrayList<AVObject>());
	}

	/** The feed's own adapter, without the list's header and footer rows. */
	public static HomepageAdapter rows(ListView list) {
		return (HomepageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The view the list shows for a row, once laid out. */
	public static View viewOfRow(ListView list, int row) {
		View view = list.getChildAt(list.getHeaderViewsCount() + row - list.getFirstVisiblePosition());
		return view == null || view.findViewById(R.id.contenttextView) == null ? null : view;
	}

	public static ListView list(View ptr) {
		return ((PullToRefreshListView) ptr).getRefreshableView();
	}

	/** Waits for the feed's first status and taps it. */
	public static StatusActivity openFirstStatus(HomepageActivity feed) {
		final ListView list = list(feed.findViewById(R.id.homepagelistView));
		Wait.until(() -> rows(list).getCount() > 0 && viewOfRow(list, 0) != null);
		int position = list.getHeaderViewsCount();
		list.performItemClick(viewOfRow(list, 0), position, list.getItemIdAtPosition(position));
		Intent intent = shadowOf(feed).getNextStartedActivityForResult().intent;
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
		Wait.idle();
		return status;
	}
}

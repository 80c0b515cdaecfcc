package com.tallanix.messagetab;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.events.WTEvents;
import com.tallanix.services.MessageData;

import de.greenrobot.event.EventBus;

/** The Messages screen opened on its visit-request tab, as the signed-in user sees it. */
public final class Inbox {
	public final ActivityController<MessageTab> controller = Robolectric.buildActivity(MessageTab.class);
	public final MessageTab tab;
	public final PullToRefreshListView pullList;
	public final ListView list;

	/** Opens Messages, picks the inbox tab and waits until its refresh shows {@code rows} requests. */
	public Inbox(final int rows) {
		tab = controller.setup().get();
		tab.getSupportActionBar().setSelectedNavigationItem(1);
		pullList = (PullToRefreshListView) tab.findViewById(R.id.pull_refresh_list);
		list = pullList.getRefreshableView();
		Wait.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return count() == rows && !pullList.isRefreshing();
		});
	}

	public int count() {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The first request's row on screen. */
	public View row() {
		Wait.until(() -> list.getChildCount() > list.getHeaderViewsCount());
		return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Logs the current user out (as the Me page does) and another in. */
	public static void switchTo(String username) throws Exception {
		EventBus.getDefault().post(new WTEvents.LogoutEvent().setUsername(AVUser.getCurrentUser().getUsername()));
		AVUser.logOut();
		Wait.until(() -> MessageData.getInstance().getDatas().isEmpty());
		TwoUsers.logIn(username);
	}
}

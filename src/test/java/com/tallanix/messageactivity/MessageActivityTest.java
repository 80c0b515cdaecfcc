/*
 * Checks the message screen MessageActivity. Opened with no user, it finishes and hands off to
 * LoginActivity. With a visit request stored by TwoUsers, it shows the request row and updates it
 * once the dealCouchReq cloud function accepts the request. The row helper pumps the main looper
 * in 50 ms steps until a refresh has ended with at least one data row, then maps the first data
 * position to its child view.
 */
package com.tallanix.messageactivity;

import static com.tallanix.TwoUsers.HOST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.loginactivity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@Test
	public void openedFromANotificationWithNoUserItAsksToLogIn() {
		AVUser.logOut();
		// Only create is run, so the redirect to login has to happen within onCreate.
		MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).create().get();
		assertTrue(inbox.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());
	}

	/** The first request's row, once the screen's refresh has ended. */
	private static View row(MessageActivity inbox) {
		PullToRefreshListView pull = (PullToRefreshListView) inbox.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		Wait.until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Data rows exist once the count exceeds headers plus footers; one header and one
			// footer, for example, need a count of at least 3.
			return list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount() && !pull.isRefreshing();
		});
		// Child views are indexed from the first visible position, so the first data row's adapter
		// position, equal to the header count, is shifted by that position.
		return list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	@Test
	public void theGuestsRowDropsTheSentNoticeOnceAccepted() throws Exception {
		TwoUsers.store();
		String visitID = TwoUsers.request();
		WTUser guest = AVUser.getCurrentUser(WTUser.class);
		// Storing this device's installation id on the current user lets the acceptance push reach
		// this inbox.
		guest.setInstallationId(AVInstallation.getCurrentInstallation().getInstallationId());
		guest.save();
		ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class).setup();
		assertEquals(controller.get().getString(R.string.message_sent_text),
				((TextView) row(controller.get()).findViewById(R.id.statusText)).getText().toString());

		// the host accepts on their phone; the push brings the guest's inbox up to date
		AVCloud.callFunction("dealCouchReq", TwoUsers.map("visitID", visitID, "reqStatus", 0L));
		// The pause and resume give the screen a chance to refresh before the row is polled.
		controller.pause().resume();
		Wait.until(() -> row(controller.get()).findViewById(R.id.rateText).getVisibility() == View.VISIBLE);
		TextView status = (TextView) row(controller.get()).findViewById(R.id.statusText);
		// Either outcome counts as the sent notice being dropped: the status view hidden, or still
		// visible but empty.
		assertTrue(status.getVisibility() != View.VISIBLE || status.length() == 0);
	}

	@Test
	public void aRowDrawnAfterLogoutHasNoTitle() throws Exception {
		TwoUsers.store();
		TwoUsers.request();
		TwoUsers.logIn(HOST);
		MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
		row(inbox);
		AVUser.logOut();
		ListView list = inbox.getListView();
		// A null convertView makes the adapter inflate a new row after the logout, instead of
		// reusing one drawn while logged in.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("", ((TextView) row.findViewById(R.id.mainText)).getText().toString());
	}
}

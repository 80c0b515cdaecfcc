/*
 * Tests the Messages tab through the Inbox helper, starting each case from one visit request
 * stored by TwoUsers with the host logged in. Cases cover the host's filter menu and delete,
 * saving the inbox on stop and reloading it in a fresh process, and an acceptance seen in both
 * users' inboxes. They also cover the ResultActivity detail for each side, recovery from a damaged
 * saved file, and rows drawn after logout. The MessageData singleton is read directly to check the
 * stored list and status next to what the rows show.
 */
package com.tallanix.messagetab;

import static com.tallanix.TwoUsers.GUEST;
import static com.tallanix.TwoUsers.GUEST_NICKNAME;
import static com.tallanix.TwoUsers.HOST;
import static com.tallanix.TwoUsers.MESSAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.tallanix.OptionsMenu;
import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.resultactivity.ResultActivity;
import com.tallanix.services.MessageData;

@RunWith(RobolectricTestRunner.class)
public class MessageTabTest {

	/**
	 * Runs before each test: store and request create the visit, and logging in as HOST leaves the
	 * host as the current user unless a test switches.
	 */
	@Before
	public void setUp() throws Exception {
		TwoUsers.store();
		TwoUsers.request();
		TwoUsers.logIn(HOST);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void hostFiltersAndDeletesTheRequest() throws Exception {
		Inbox inbox = new Inbox(1);
		assertTrue(text(inbox.row(), R.id.mainText).contains(GUEST_NICKNAME));
		OptionsMenu.click(inbox.tab, R.id.guestOnly);
		// For the host, guestOnly leaves 0 rows and hostOnly brings the single request back.
		Wait.until(() -> inbox.count() == 0);
		OptionsMenu.click(inbox.tab, R.id.hostOnly);
		Wait.until(() -> inbox.count() == 1);

		// The long-click listener is called directly at the first data position, the header count,
		// and the positive button of the dialog it opens confirms the delete.
		inbox.list.getOnItemLongClickListener().onItemLongClick(inbox.list, inbox.row(), inbox.list.getHeaderViewsCount(), 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.idle();
		Wait.until(() -> inbox.count() == 0);
		// Besides the empty list, no UserMessage object for HOST may remain on the server.
		assertEquals(0, AVQuery.getQuery("UserMessage").whereEqualTo("username", HOST).count());
	}

	@Test
	public void leavingMessagesSavesTheInbox() throws Exception {
		Inbox inbox = new Inbox(1);
		inbox.controller.pause().stop();
		Wait.idle();

		// The saved inbox must outlive a fresh process: load for HOST yields the one request and
		// reports it as refreshed.
		TwoUsers.newProcess();
		MessageData.getInstance().load(HOST);
		assertEquals(1, MessageData.getInstance().getDatas().size());
		assertTrue(MessageData.getInstance().isRefreshed());
	}

	@Test
	public void hostAcceptsAndBothInboxesShowIt() throws Exception {
		Inbox inbox = new Inbox(1);
		inbox.row().findViewById(R.id.acceptText).performClick();
		// A reqStatus of 0L is the accepted state, the same value passed to dealCouchReq in the
		// guest test below.
		Wait.until(() -> MessageData.getInstance().getDatas().get(0).reqStatus == 0L);
		Wait.until(() -> inbox.row().findViewById(R.id.rateText).getVisibility() == View.VISIBLE);

		Inbox.switchTo(GUEST);
		assertTrue(inbox.tab.isFinishing()); // the logout closes the previous user's Messages
		Inbox guestInbox = new Inbox(1);
		// After the switch the singleton holds the guest's data, which must already carry the
		// acceptance.
		assertEquals(0L, MessageData.getInstance().getDatas().get(0).reqStatus);
		assertEquals(guestInbox.tab.getString(R.string.rate_text), text(guestInbox.row(), R.id.rateText));
	}

	@Test
	public void detailShowsTheGuestAndTheMessage() throws Exception {
		Inbox inbox = new Inbox(1);
		inbox.list.performItemClick(inbox.row(), inbox.list.getHeaderViewsCount(), 0);
		Intent detail = shadowOf(inbox.tab).getNextStartedActivity();
		assertEquals(ResultActivity.class.getName(), detail.getComponent().getClassName());

		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, detail).setup().get();
		ListView list = (ListView) result.findViewById(R.id.listView);
		Wait.until(() -> list.getAdapter().getCount() > 1);
		// In the detail, position 1 holds the other party's nickname and the last position the
		// message footer.
		View nickname = list.getAdapter().getView(1, null, list);
		assertEquals(GUEST_NICKNAME, text(nickname, android.R.id.content));
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(MESSAGE, text(footer, R.id.messageContentTextView));
	}

	/** The guest's detail shows the host, whose beds and couch rows each hold their own answer. */
	@Test
	public void guestsDetailShowsTheHostsBedsAndCouch() throws Exception {
		TwoUsers.logIn(GUEST);
		Inbox inbox = new Inbox(1);
		inbox.list.performItemClick(inbox.row(), inbox.list.getHeaderViewsCount(), 0);
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, shadowOf(inbox.tab).getNextStartedActivity()).setup().get();
		ListView list = (ListView) result.findViewById(R.id.listView);
		// Rows are read through getView with a null convertView, so positions beyond the screen,
		// such as 17 and 18, can still be checked.
		Wait.until(() -> list.getAdapter().getCount() > 1);
		assertEquals(result.getString(R.string.yes_text), text(list.getAdapter().getView(17, null, list), android.R.id.content)); // beds
		assertEquals(result.getString(R.string.no_text), text(list.getAdapter().getView(18, null, list), android.R.id.content)); // couch
	}

	@Test
	public void aDamagedSavedInboxIsFetchedAgain() throws Exception {
		// The saved file holds JSON cut off after its opening bracket; the Inbox(1) constructor
		// can only return once a refresh has refilled the inbox with the one request.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), HOST + ".messages.bin").toPath(),
				"{\"datas\":[".getBytes());
		TwoUsers.newProcess();
		new Inbox(1);
	}

	@Test
	public void theGuestsRowDropsTheSentNoticeOnceAccepted() throws Exception {
		TwoUsers.logIn(GUEST);
		WTUser guest = AVUser.getCurrentUser(WTUser.class);
		guest.setInstallationId(AVInstallation.getCurrentInstallation().getInstallationId());
		guest.save();
		Inbox inbox = new Inbox(1);
		assertEquals(inbox.tab.getString(R.string.message_sent_text), text(inbox.row(), R.id.statusText));

		// the host accepts on their phone; the push brings the guest's inbox up to date
		AVCloud.callFunction("dealCouchReq",
				TwoUsers.map("visitID", MessageData.getInstance().getDatas().get(0).visitID, "reqStatus", 0L));
		// The visitID is taken from the guest's own loaded data, so the acceptance targets the
		// request this row shows.
		inbox.controller.pause().resume();
		// 300 ms of looper time lets work queued after the resume run before the row is polled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Wait.until(() -> inbox.row().findViewById(R.id.rateText).getVisibility() == View.VISIBLE);
		TextView status = (TextView) inbox.row().findViewById(R.id.statusText);
		// A hidden or an empty status view both count as the sent notice being dropped.
		assertTrue(status.getVisibility() != View.VISIBLE || status.length() == 0);
	}

	@Test
	public void aRowDrawnAfterLogoutHasNoTitle() throws Exception {
		Inbox inbox = new Inbox(1);
		AVUser.logOut();
		// With a null convertView the adapter inflates a new row after the logout, instead of
		// handing back the one already on screen.
		View row = inbox.list.getAdapter().getView(inbox.list.getHeaderViewsCount(), null, inbox.list);
		assertEquals("", text(row, R.id.mainText));
	}
}

package com.tallanix.chat;

import static com.tallanix.TwoUsers.GUEST;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.tallanix.OptionsMenu;
import com.tallanix.R;
import com.tallanix.TwoUsers;
import com.tallanix.Wait;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.chat.service.chat.ConvManager;
import com.tallanix.chat.service.chat.IM;
import com.tallanix.chat.ui.activity.ChatActivity;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.messagetab.Inbox;
import com.tallanix.messagetab.MessageTab;
import com.tallanix.resultactivity.ResultActivity;
import com.tallanix.sendrequestactivity.SendRequestActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Set by the IM connection listener that logIn installs, and read by logIn's wait.
	 */
	private boolean connected;

	@Before
	public void setUp() throws Exception {
		TwoUsers.store();
		// store ends with the guest signed in; logging out lets each test choose its user through
		// the login screen.
		AVUser.logOut();
	}

	/** Signs in on the login screen and waits until its chat session is open. */
	private void logIn(String username) {
		AVUser.logOut();
		// Reset before the listener is installed, so a connection from an earlier sign-in cannot
		// satisfy the wait below.
		connected = false;
		IM.getInstance().setConnectionListener(connect -> connected = connect);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.findViewById(R.id.loginButton).performClick();
		// Waits for both the open chat session and the login screen closing after success.
		Wait.until(() -> connected && login.isFinishing());
	}

	/** The host's card as the map opens it. */
	private static Intent hostsCard() {
		return new Intent(RuntimeEnvironment.getApplication(), SendRequestActivity.class)
				.putExtra("classname", 0)
				.putExtra("hostPointInfo", new HostPointInfo().setUsername(HOST).setNickname(HOST_NICKNAME));
	}

	/** The guest's accepted request, its detail opened from the guest's inbox. */
	private Intent guestsRequestDetail() throws Exception {
		TwoUsers.acceptedVisit();
		logIn(GUEST);
		Inbox inbox = new Inbox(1);
		// Clicks the accepted visit, the first row after the list's headers; the intent that
		// starts next is the request detail.
		inbox.list.performItemClick(inbox.row(), inbox.list.getHeaderViewsCount(), 0);
		return shadowOf(inbox.tab).getNextStartedActivity();
	}

	/** Picks "chat" in the activity's menu and returns the user name the chat screen gets. */
	private static String chatPeer(Activity from) {
		OptionsMenu.click(from, R.id.sendChat);
		// The chat start can follow asynchronous work, hence the wait. Peeking leaves the intent
		// queued for chatFromHostsCard to take.
		Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).peekNextStartedActivity().getStringExtra("username");
	}

	/** The guest opens the host's card from the map and picks "chat" in its menu. */
	private static ChatActivity chatFromHostsCard() {
		SendRequestActivity card = Robolectric.buildActivity(SendRequestActivity.class, hostsCard()).setup().get();
		ListView rows = (ListView) card.findViewById(R.id.listView);
		// Waits for the card's rows so the menu acts on a loaded card.
		Wait.until(() -> rows.getAdapter().getCount() > 0);
		assertEquals(HOST, chatPeer(card));
		return Robolectric.buildActivity(ChatActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
	}

	private static ListView messages(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.chatListView);
	}

	private static String text(ListView list, int position, int id) {
		// Inflates a fresh row from the adapter instead of reading the laid-out list, so it also
		// works for rows not on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatEditText)).setText(text);
		chat.findViewById(R.id.chatSendButton).performClick();
	}

	private static AVIMConversation convWith(String peer) {
		// The one-element array lets the anonymous callback hand back its result.
		final AVIMConversation[] conv = new AVIMConversation[1];
		ConvManager.getInstance().fetchConvWithUserId(peer, new AVIMConversationCreatedCallback() {
			@Override
			public void done(AVIMConversation conversation, AVException e) {
				conv[0] = conversation;
			}
		});
		Wait.until(() -> conv[0] != null);
		return conv[0];
	}

	@Test
	public void peerSeesTheConversationAndBothMessagesInOrder() throws Exception {
		logIn(GUEST);
		ChatActivity chat = chatFromHostsCard();
		type(chat, "Hello");
		Wait.until(() -> messages(chat).getAdapter().getCount() == 1);
		type(chat, "Are you home?");
		Wait.until(() -> messages(chat).getAdapter().getCount() == 2);
		// Each send must clear the input box.
		assertEquals("", ((EditText) chat.findViewById(R.id.chatEditText)).getText().toString());

		logIn(HOST);
		MessageTab tab = Robolectric.buildActivity(MessageTab.class).setup().get();
		ListView rooms = (ListView) tab.findViewById(android.R.id.list);
		// the list's first row is its refresh header
		Wait.until(() -> rooms.getAdapter().getCount() == 2);
		// Row 1 is that room, and the host sees its other member, the guest.
		assertEquals(GUEST, text(rooms, 1, R.id.recentchat_name));

		rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
		Intent next = shadowOf(tab).getNextStartedActivity();
		assertEquals(GUEST, next.getStringExtra("username"));
		ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
		ListView list = messages(opened);
		Wait.until(() -> list.getAdapter().getCount() == 2);
		assertEquals("Hello", text(list, 0, R.id.chatContentText));
		assertEquals("Are you home?", text(list, 1, R.id.chatContentText));
		assertEquals(GUEST, text(list, 1, R.id.chatFromText));
	}

	@Test
	public void emptyMessageIsRefused() throws Exception {
		logIn(GUEST);
		ChatActivity chat = chatFromHostsCard();
		type(chat, "   ");
		Wait.idle();
		assertEquals(chat.getString(R.string.chat_empty_message), ShadowToast.getTextOfLatestToast());
		// No conversation message is stored on the server either.
		assertEquals(0, new AVQuery<AVObject>("_ConversationMessage").count());
		assertEquals(0, messages(chat).getAdapter().getCount());
	}

	@Test
	public void bothMembersGetTheSameConversation() throws Exception {
		logIn(GUEST);
		String convid = convWith(HOST).getConversationId();
		// Fetching again for the same peer returns the same id, and so does the host's fetch for
		// the guest below.
		assertEquals(convid, convWith(HOST).getConversationId());
		logIn(HOST);
		assertEquals(convid, convWith(GUEST).getConversationId());
	}

	/** The guest's accepted request: its detail's chat is with the host, not with the guest. */
	@Test
	public void guestChatsWithTheHostFromTheRequestDetail() throws Exception {
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, guestsRequestDetail()).setup().get();
		ListView list = (ListView) result.findViewById(R.id.listView);
		// Waits for more than one row before using the menu.
		Wait.until(() -> list.getAdapter().getCount() > 1);
		assertEquals(HOST, chatPeer(result));
	}

	/** Chat picked while the host's profile is still loading (or its spinner was closed) opens the chat. */
	@Test
	public void chatFromTheRequestDetailBeforeTheProfileArrives() throws Exception {
		Intent detail = guestsRequestDetail();
		// The override drops every AsyncTask, so the profile never loads.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the profile fetch never finishes
		assertEquals(HOST, chatPeer(Robolectric.buildActivity(ResultActivity.class, detail).setup().get()));
	}

	@Test
	public void chatFromTheHostsCardBeforeTheProfileArrives() {
		logIn(GUEST);
		// Drops AsyncTasks here too, so the card's profile never loads.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		assertEquals(HOST, chatPeer(Robolectric.buildActivity(SendRequestActivity.class, hostsCard()).setup().get()));
	}
}

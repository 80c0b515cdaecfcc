package com.tallanix.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.tallanix.R;
import com.tallanix.Wait;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.service.chat.ConvManager;
import com.tallanix.chat.service.chat.IM;
import com.tallanix.chat.ui.activity.ChatActivity;
import com.tallanix.messagetab.RecentChatFragment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ChatTest {
	private static final String A = "alice", B = "bob", PASSWORD = "secret1";
	private boolean connected;

	@Before
	public void setUp() throws Exception {
		AVOSCloud.initialize(RuntimeEnvironment.getApplication(), "id", "key");
		for (String name : new String[] { A, B }) {
			AVUser user = new AVUser();
			user.setUsername(name);
			user.setPassword(PASSWORD);
			user.signUp();
		}
	}

	/** Signs in and opens the chat session, as the login screen does. */
	private void logIn(String username) throws AVException {
		AVUser.logOut();
		AVUser.logIn(username, PASSWORD);
		CacheService.registerUser(AVUser.getCurrentUser());
		connected = false;
		IM.getInstance().setConnectionListener(connect -> connected = connect);
		IM.getInstance().open(username);
		Wait.until(() -> connected);
	}

	/** A opens the chat with B the way B's card does: fetch the conversation, register it, start the chat. */
	private ChatActivity chatWithB() {
		final AVIMConversation[] conv = new AVIMConversation[1];
		ConvManager.getInstance().fetchConvWithUserId(B, new AVIMConversationCreatedCallback() {
			@Override
			public void done(AVIMConversation conversation, AVException e) {
				conv[0] = conversation;
			}
		});
		Wait.until(() -> conv[0] != null);
		CacheService.registerConv(conv[0]);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("convid", conv[0].getConversationId()).putExtra("username", B);
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	private static ListView messages(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.chatListView);
	}

	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void type(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chatEditText)).setText(text);
		chat.findViewById(R.id.chatSendButton).performClick();
	}

	@Test
	public void peerSeesTheConversationAndBothMessagesInOrder() throws Exception {
		logIn(A);
		ChatActivity chat = chatWithB();
		type(chat, "Hello");
		Wait.until(() -> messages(chat).getAdapter().getCount() == 1);
		type(chat, "Are you home?");
		Wait.until(() -> messages(chat).getAdapter().getCount() == 2);
		assertEquals("", ((EditText) chat.findViewById(R.id.chatEditText)).getText().toString());

		logIn(B);
		SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		RecentChatFragment recent = new RecentChatFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recent).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ListView rooms = recent.getListView();
		// the list's first row is its refresh header
		Wait.until(() -> rooms.getAdapter().getCount() == 2);
		assertEquals(A, text(rooms, 1, R.id.recentchat_name));

		rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(A, next.getStringExtra("username"));
		ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
		ListView list = messages(opened);
		Wait.until(() -> list.getAdapter().getCount() == 2);
		assertEquals("Hello", text(list, 0, R.id.chatContentText));
		assertEquals("Are you home?", text(list, 1, R.id.chatContentText));
		assertEquals(A, text(list, 1, R.id.chatFromText));
	}

	@Test
	public void emptyMessageIsRefused() throws Exception {
		logIn(A);
		ChatActivity chat = chatWithB();
		type(chat, "   ");
		Wait.idle();
		assertEquals(chat.getString(R.string.chat_empty_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new AVQuery<AVObject>("_ConversationMessage").count());
		assertEquals(0, messages(chat).getAdapter().getCount());
	}
}

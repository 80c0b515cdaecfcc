/*
 * Shows one conversation. onCreate takes the conversation cached under "convid", loads up to
 * MESSAGE_LIMIT messages and scrolls to the newest one, and the send button posts the typed text.
 * A successful send clears the box and appends the sent message locally. Rows put the current
 * user's messages on the right.
 */
package com.tallanix.chat.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTextMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.tallanix.R;
import com.tallanix.chat.adapter.BaseListAdapter;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.util.Utils;

import java.util.Collections;
import java.util.List;

/**
 * A conversation with the user "username": its messages, oldest first, and a box to send text.
 * The conversation "convid" is the one its starter registered in CacheService.
 */
public class ChatActivity extends SherlockActivity {
	private static final int MESSAGE_LIMIT = 100;

	private AVIMConversation conv;
	private MessageAdapter adapter;
	private ListView listView;
	private EditText chatEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		// Looked up once; loadMessages and sendText use the result without a null check, so it
		// must be found.
		conv = CacheService.lookupConv(getIntent().getStringExtra("convid"));
		getSupportActionBar().setTitle(getIntent().getStringExtra("username"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listView = (ListView) findViewById(R.id.chatListView);
		chatEditText = (EditText) findViewById(R.id.chatEditText);
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		findViewById(R.id.chatSendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});
		loadMessages();
	}

	private void loadMessages() {
		conv.queryMessages(MESSAGE_LIMIT, new AVIMMessagesQueryCallback() {
			@Override
			public void done(List<AVIMMessage> messages, AVException e) {
				if (Utils.filterException(e)) {
					adapter.setDatas(messages);
					// Count minus one is the last row, so the newest message is in view.
					listView.setSelection(adapter.getCount() - 1);
				}
			}
		});
	}

	private void sendText() {
		String text = chatEditText.getText().toString();
		// 空消息不发送
		if (TextUtils.isEmpty(text.trim())) {
			Toast.makeText(this, R.string.chat_empty_message, Toast.LENGTH_SHORT).show();
			return;
		}
		// The emptiness check trims, but the untrimmed text is what gets sent.
		final AVIMTextMessage message = new AVIMTextMessage();
		message.setText(text);
		conv.sendMessage(message, new AVIMConversationCallback() {
			@Override
			public void done(AVException e) {
				if (Utils.filterException(e)) {
					// The box is cleared only on success, so after a failure the same text can be
					// sent again.
					chatEditText.setText("");
					// Appending the local object shows the sent message without a new query.
					adapter.addAll(Collections.<AVIMMessage> singletonList(message));
					listView.setSelection(adapter.getCount() - 1);
				} else {
					Toast.makeText(ChatActivity.this, R.string.chat_send_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Own messages on the right, the peer's on the left. */
	private static class MessageAdapter extends BaseListAdapter<AVIMMessage> {

		MessageAdapter(Context ctx) {
			super(ctx);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Passing the parent with false lets the row use the parent's layout params
				// without attaching it. The row root must be a LinearLayout for the cast below.
				convertView = inflater.inflate(R.layout.chat_item_layout, parent, false);
			}
			// Every item is cast to AVIMTextMessage, so the list must hold only text messages.
			AVIMMessage message = getItem(position);
			// Senders can be compared with usernames because IM.open uses the username as the
			// client id. getCurrentUser must be non-null while rows draw.
			boolean mine = message.getFrom().equals(AVUser.getCurrentUser().getUsername());
			((LinearLayout) convertView).setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			((TextView) convertView.findViewById(R.id.chatFromText)).setText(message.getFrom());
			((TextView) convertView.findViewById(R.id.chatContentText))
					.setText(((AVIMTextMessage) message).getText());
			return convertView;
		}
	}
}

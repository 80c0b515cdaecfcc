// Stand-in for the cloud IM SDK's AVIMConversation: its id and members, sending a message and reading the
// latest messages, kept in the in-process backend ("_Conversation", "_ConversationMessage").
package com.avos.avoscloud.im.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

public class AVIMConversation {
	private static long lastTimestamp;

	private final AVIMClient client;
	private final String conversationId;
	private final List<String> members;

	AVIMConversation(AVIMClient client, String conversationId, List<String> members) {
		this.client = client;
		this.conversationId = conversationId;
		this.members = members;
	}

	public String getConversationId() {
		return conversationId;
	}

	public List<String> getMembers() {
		return members;
	}

	public void sendMessage(final AVIMTextMessage message, final AVIMConversationCallback callback) {
		AVIMClient.run(() -> {
			client.checkOpened();
			long ts = nextTimestamp();
			AVObject o = new AVObject(AVIMClient.MESSAGE);
			o.put("cid", conversationId);
			o.put("from", client.getClientId());
			o.put("text", message.getText());
			o.put("ts", ts);
			o.save();
			AVObject conv = AVObject.createWithoutData(AVIMClient.CONVERSATION, conversationId);
			conv.put("lm", ts);
			conv.save();
			// Only the sender is filled in on the message here, whereas the SDK also sets its
			// message id and timestamp once it is sent.
			message.setFrom(client.getClientId());
			return null;
		}, (r, e) -> callback.done(e));
	}

	/** The latest messages, up to limit, oldest first. */
	public void queryMessages(final int limit, AVIMMessagesQueryCallback callback) {
		AVIMClient.run(() -> {
			client.checkOpened();
			AVQuery<AVObject> query = new AVQuery<>(AVIMClient.MESSAGE);
			query.whereEqualTo("cid", conversationId);
			query.setLimit(1000);
			List<AVObject> found = new ArrayList<>(query.find());
			Collections.sort(found, (a, b) -> Long.compare(a.getLong("ts"), b.getLong("ts")));
			List<AVIMMessage> messages = new ArrayList<>();
			for (AVObject o : found.subList(Math.max(0, found.size() - limit), found.size())) {
				// Results carry only sender and text, while the SDK's messages also carry an id
				// and a timestamp.
				AVIMTextMessage m = new AVIMTextMessage();
				m.setFrom(o.getString("from"));
				m.setText(o.getString("text"));
				messages.add(m);
			}
			return messages;
		}, callback::done);
	}

	@SuppressWarnings("unchecked")
	static List<String> members(AVObject o) {
		return new ArrayList<>((List<String>) o.get("m"));
	}

	private static synchronized long nextTimestamp() {
		lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
		return lastTimestamp;
	}
}

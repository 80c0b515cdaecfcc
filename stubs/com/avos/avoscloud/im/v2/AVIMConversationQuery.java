// Stand-in for the cloud IM SDK's AVIMConversationQuery: finds the client's conversations in the in-process
// backend, those holding the given members, the most recently active first.
package com.avos.avoscloud.im.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

public class AVIMConversationQuery {
	private final AVIMClient client;
	private List<String> members = new ArrayList<>();

	AVIMConversationQuery(AVIMClient client) {
		this.client = client;
	}

	public AVIMConversationQuery containsMembers(List<String> members) {
		this.members = members;
		return this;
	}

	public void findInBackground(AVIMConversationQueryCallback callback) {
		AVIMClient.run(() -> {
			client.checkOpened();
			AVQuery<AVObject> query = new AVQuery<>(AVIMClient.CONVERSATION);
			query.setLimit(1000);
			List<AVObject> found = new ArrayList<>();
			for (AVObject o : query.find()) {
				if (AVIMConversation.members(o).containsAll(members)) {
					found.add(o);
				}
			}
			Collections.sort(found, (a, b) -> Long.compare(b.getLong("lm"), a.getLong("lm")));
			List<AVIMConversation> convs = new ArrayList<>();
			for (AVObject o : found) {
				convs.add(new AVIMConversation(client, o.getObjectId(), AVIMConversation.members(o)));
			}
			return convs;
		}, callback::done);
	}
}

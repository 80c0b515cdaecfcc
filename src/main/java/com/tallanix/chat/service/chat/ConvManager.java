package com.tallanix.chat.service.chat;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.tallanix.chat.entity.Room;
import com.tallanix.chat.service.CacheService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Finds the conversations of the user whose chat session IM holds.
 */
public class ConvManager {
	private static ConvManager instance;

	public static synchronized ConvManager getInstance() {
		if (instance == null) {
			instance = new ConvManager();
		}
		return instance;
	}

	/**
	 * The user's conversations, the most recent first, each one cached. It waits for the answer,
	 * which comes on the main thread, so it must be called from a worker thread.
	 */
	public List<Room> findAndCacheRooms() throws Exception {
		AVIMClient client = IM.getInstance().getClient();
		final List<AVIMConversation> convs = new ArrayList<AVIMConversation>();
		final AVException[] error = new AVException[1];
		final CountDownLatch latch = new CountDownLatch(1);
		client.getQuery().containsMembers(Arrays.asList(client.getClientId()))
				.findInBackground(new AVIMConversationQueryCallback() {
					@Override
					public void done(List<AVIMConversation> conversations, AVException e) {
						if (e == null) {
							convs.addAll(conversations);
						}
						error[0] = e;
						latch.countDown();
					}
				});
		latch.await();
		if (error[0] != null) {
			throw error[0];
		}
		List<Room> rooms = new ArrayList<Room>();
		for (AVIMConversation conv : convs) {
			CacheService.registerConv(conv);
			rooms.add(new Room(conv));
		}
		return rooms;
	}

	/**
	 * The two-member conversation with the user userId, created if there is none yet.
	 */
	public void fetchConvWithUserId(String userId, final AVIMConversationCreatedCallback callback) {
		final AVIMClient client = IM.getInstance().getClient();
		final List<String> members = Arrays.asList(client.getClientId(), userId);
		client.getQuery().containsMembers(members)
				.findInBackground(new AVIMConversationQueryCallback() {
					@Override
					public void done(List<AVIMConversation> conversations, AVException e) {
						if (e != null) {
							callback.done(null, e);
							return;
						}
						for (AVIMConversation conv : conversations) {
							if (conv.getMembers().size() == 2) {
								callback.done(conv, null);
								return;
							}
						}
						client.createConversation(members, callback);
					}
				});
	}
}

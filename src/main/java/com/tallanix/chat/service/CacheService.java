package com.tallanix.chat.service;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users and conversations already fetched, by username and by conversation id, so that a chat
 * screen started with only the ids finds them.
 */
public class CacheService {
	private static Map<String, AVUser> cachedUsers = new ConcurrentHashMap<String, AVUser>();
	private static Map<String, AVIMConversation> cachedConvs = new ConcurrentHashMap<String, AVIMConversation>();

	public static void registerUser(AVUser user) {
		if (user != null) {
			cachedUsers.put(user.getUsername(), user);
		}
	}

	public static AVUser lookupUser(String username) {
		return cachedUsers.get(username);
	}

	public static void registerConv(AVIMConversation conv) {
		cachedConvs.put(conv.getConversationId(), conv);
	}

	public static AVIMConversation lookupConv(String convid) {
		return cachedConvs.get(convid);
	}
}

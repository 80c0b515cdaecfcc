package com.tallanix.chat.entity;

import com.avos.avoscloud.im.v2.AVIMConversation;

/**
 * One row of the recent chat list: a conversation.
 */
public class Room {
	private AVIMConversation conv;

	public Room(AVIMConversation conv) {
		this.conv = conv;
	}

	public AVIMConversation getConv() {
		return conv;
	}
}

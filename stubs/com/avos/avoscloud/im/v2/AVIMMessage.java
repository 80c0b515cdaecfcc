// Stand-in for the cloud IM SDK's AVIMMessage: a message's sender.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
	private String from;

	public String getFrom() {
		return from;
	}

	void setFrom(String from) {
		this.from = from;
	}
}

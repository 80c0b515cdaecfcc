// Stand-in for the cloud IM SDK's AVIMTextMessage: a message holding text.
package com.avos.avoscloud.im.v2;

public class AVIMTextMessage extends AVIMMessage {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}

// Stand-in for the cloud IM SDK's AVIMMessagesQueryCallback: hands back a conversation's messages.
package com.avos.avoscloud.im.v2.callback;

import java.util.List;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMMessage;

public abstract class AVIMMessagesQueryCallback {
	public abstract void done(List<AVIMMessage> messages, AVException e);
}

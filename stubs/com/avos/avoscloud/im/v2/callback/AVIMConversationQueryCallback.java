// Stand-in for the cloud IM SDK's AVIMConversationQueryCallback: hands back the conversations found.
package com.avos.avoscloud.im.v2.callback;

import java.util.List;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;

public abstract class AVIMConversationQueryCallback {
	public abstract void done(List<AVIMConversation> conversations, AVException e);
}

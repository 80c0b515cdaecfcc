// Stand-in for the cloud IM SDK's AVIMConversationCallback: reports the outcome of a conversation operation.
package com.avos.avoscloud.im.v2.callback;

import com.avos.avoscloud.AVException;

public abstract class AVIMConversationCallback {
	public abstract void done(AVException e);
}

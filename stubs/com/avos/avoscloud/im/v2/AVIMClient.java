// Stand-in for the cloud IM SDK's AVIMClient. A client is a user's session (client id = username). Its work runs
// on a worker thread against the in-process backend, where conversations and messages are kept as the objects
// "_Conversation" and "_ConversationMessage", so every member sees them; callbacks come on the main thread.
package com.avos.avoscloud.im.v2;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

public class AVIMClient {
	static final String CONVERSATION = "_Conversation";
	static final String MESSAGE = "_ConversationMessage";

	private final String clientId;
	private volatile boolean opened;

	private AVIMClient(String clientId) {
		this.clientId = clientId;
	}

	public static AVIMClient getInstance(String clientId) {
		return new AVIMClient(clientId);
	}

	public String getClientId() {
		return clientId;
	}

	public void open(final AVIMClientCallback callback) {
		run(() -> {
			if (TextUtils.isEmpty(clientId)) {
				throw new AVException(AVException.OTHER_CAUSE, "empty client id");
			}
			opened = true;
			return this;
		}, callback::done);
	}

	/** Creates a conversation of this client and the given members. */
	public void createConversation(final List<String> members, AVIMConversationCreatedCallback callback) {
		run(() -> {
			checkOpened();
			List<String> all = new ArrayList<>();
			all.add(clientId);
			for (String m : members) {
				if (!all.contains(m)) {
					all.add(m);
				}
			}
			AVObject o = new AVObject(CONVERSATION);
			o.put("m", all);
			o.put("lm", System.currentTimeMillis());
			o.save();
			return new AVIMConversation(this, o.getObjectId(), all);
		}, callback::done);
	}

	public AVIMConversationQuery getQuery() {
		return new AVIMConversationQuery(this);
	}

	void checkOpened() throws AVException {
		if (!opened) {
			throw new AVException(AVException.OTHER_CAUSE, "client " + clientId + " is not open");
		}
	}

	interface Work<T> {
		T call() throws AVException;
	}

	interface Done<T> {
		void done(T result, AVException e);
	}

	static <T> void run(final Work<T> work, final Done<T> done) {
		new Thread() {
			@Override
			public void run() {
				T result = null;
				AVException error = null;
				try {
					result = work.call();
				} catch (AVException e) {
					error = e;
				} catch (RuntimeException e) {
					error = new AVException(AVException.OTHER_CAUSE, e.toString());
				}
				final T r = result;
				final AVException err = error;
				new Handler(Looper.getMainLooper()).post(() -> done.done(r, err));
			}
		}.start();
	}
}

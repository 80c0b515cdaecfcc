/*
 * Keeps one shared chat session. open swaps in the client for a username before its connection
 * finishes, so getClient returns it at once; the listener hears false immediately and later the
 * outcome of that open.
 */
package com.tallanix.chat.service.chat;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

/**
 * The chat session of the logged-in user: open(username) opens the client whose id is the
 * username; the listener hears when the connection changes.
 */
public class IM {
	private static IM instance;

	private volatile AVIMClient client;
	private ConnectionListener connectionListener;

	public static synchronized IM getInstance() {
		if (instance == null) {
			instance = new IM();
		}
		return instance;
	}

	public void open(String username) {
		final AVIMClient c = AVIMClient.getInstance(username);
		client = c;
		// This runs synchronously on the calling thread, so the listener gets calls from whichever
		// thread calls open.
		setConnect(false);
		// The callback checks the captured client, so a slow reply from an earlier open cannot
		// report on a session that has since been replaced.
		c.open(new AVIMClientCallback() {
			@Override
			public void done(AVIMClient avimClient, AVException e) {
				// 只理会最新打开的客户端
				if (c == client) {
					setConnect(e == null);
				}
			}
		});
	}

	/**
	 * Null until open is first called.
	 */
	public AVIMClient getClient() {
		return client;
	}

	private void setConnect(boolean connect) {
		if (connectionListener != null) {
			connectionListener.onConnectionChanged(connect);
		}
	}

	public void setConnectionListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public interface ConnectionListener {
		void onConnectionChanged(boolean connect);
	}
}

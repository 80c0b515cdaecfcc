// Stand-in for the cloud SDK's DeleteCallback: told on the main thread when the call is done.
package com.avos.avoscloud;

public abstract class DeleteCallback {
	public abstract void done(AVException e);
}

// Stand-in for the cloud SDK's SaveCallback: told on the main thread when the call is done.
package com.avos.avoscloud;

public abstract class SaveCallback {
	public abstract void done(AVException e);
}

// Stand-in for the cloud SDK's UpdatePasswordCallback: told on the main thread when the call is done.
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback {
	public abstract void done(AVException e);
}

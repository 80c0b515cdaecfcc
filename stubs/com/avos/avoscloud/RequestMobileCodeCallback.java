// Stand-in for the cloud SDK's RequestMobileCodeCallback: told on the main thread when the call is done.
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback {
	public abstract void done(AVException e);
}

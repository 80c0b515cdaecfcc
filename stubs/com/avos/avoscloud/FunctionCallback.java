// Stand-in for the cloud SDK's FunctionCallback: gets a cloud function's result on the main thread.
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
	public abstract void done(T result, AVException e);
}

// Stand-in for the cloud SDK's FindCallback: gets a query's results on the main thread (null list on failure).
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
	public abstract void done(List<T> list, AVException e);
}

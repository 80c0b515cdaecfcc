// Stand-in for the cloud SDK's AVCloud: calls the backend's cloud functions (CloudFunctions).
package com.avos.avoscloud;

import java.util.Map;

public class AVCloud {
	static boolean productionMode = true;

	/**
	 * Unlike the SDK, this stub has no staging cloud code, and callFunction ignores this flag.
	 */
	public static void setProductionMode(boolean production) {
		productionMode = production;
	}

	@SuppressWarnings("unchecked")
	public static <T> T callFunction(String name, Map<String, ?> params) throws AVException {
		return (T) CloudFunctions.call(name, (Map<String, Object>) params);
	}

	public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> callback) {
		AVOSCloud.inBackground(() -> AVCloud.<T>callFunction(name, params),
				callback == null ? null : callback::done);
	}
}

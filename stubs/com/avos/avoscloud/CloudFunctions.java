// Stand-in for the cloud service's server-side functions (placeholder until they are written).
package com.avos.avoscloud;

import java.util.Map;

class CloudFunctions {
	static Object call(String name, Map<String, Object> params) throws AVException {
		throw new AVException(AVException.SCRIPT_ERROR, "no such function: " + name);
	}
}

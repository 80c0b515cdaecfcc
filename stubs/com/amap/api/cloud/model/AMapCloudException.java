/* Stand-in for AMap cloud SDK's AMapCloudException: a query that cannot be asked. */
package com.amap.api.cloud.model;

public class AMapCloudException extends Exception {
	public AMapCloudException(String message) {
		super(message);
	}
}

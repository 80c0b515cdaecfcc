/* Stand-in for AMap cloud SDK's com.amap.api.cloud.model.LatLonPoint. */
package com.amap.api.cloud.model;

public class LatLonPoint {
	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}

/*
 * Asks the AMap proxy for location updates as soon as it is built. On the first AMapLocation
 * callback it stops and destroys the proxy, then posts that fix as a LocationEvent on the default
 * EventBus.
 */
package com.tallanix.discoveractivity;

import android.content.Context;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import de.greenrobot.event.EventBus;

/**
 * 定位一次：请求定位，第一个定位结果以 LocationEvent 发出（主线程），然后停止定位
 */
public class GetLocation implements AMapLocationListener {

	private LocationManagerProxy mLocationManagerProxy;

	public GetLocation(Context context) {
		mLocationManagerProxy = LocationManagerProxy.getInstance(context);
		mLocationManagerProxy.requestLocationData("lbs", 2000, 10, this);
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Only the first fix is posted; the proxy is nulled when updates stop.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destroy();
			mLocationManagerProxy = null;
			EventBus.getDefault().post(new LocationEvent(location));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}
}

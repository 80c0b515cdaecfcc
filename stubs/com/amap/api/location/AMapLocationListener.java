/* Stand-in for the old AMap location SDK's AMapLocationListener, which extends Android's LocationListener. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}

/* Stand-in for AMap location SDK's AMapLocation: a device fix with the province and city of the nearest place (Places), "" far from all. */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

public class AMapLocation extends Location {
	private final String mProvince;
	private final String mCity;

	AMapLocation(Location fix) {
		super(fix);
		PoiItem place = Places.near(fix.getLatitude(), fix.getLongitude());
		mProvince = place == null ? "" : place.getProvinceName();
		mCity = place == null ? "" : place.getCityName();
	}

	public String getProvince() {
		return mProvince;
	}

	public String getCity() {
		return mCity;
	}
}

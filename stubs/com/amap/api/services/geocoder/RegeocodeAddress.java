/* Stand-in for AMap search SDK's RegeocodeAddress: formatted address and city code of a place. */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private final String mFormatAddress;
	private final String mCityCode;

	RegeocodeAddress(String formatAddress, String cityCode) {
		mFormatAddress = formatAddress;
		mCityCode = cityCode;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public String getCityCode() {
		return mCityCode;
	}
}

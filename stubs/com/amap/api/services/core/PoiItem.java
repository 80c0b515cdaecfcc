/* Stand-in for AMap search SDK's com.amap.api.services.core.PoiItem: one place of the table in Places. */
package com.amap.api.services.core;

public class PoiItem {
	private final String mTitle;
	private final String mAdName;
	private final String mCityName;
	private final String mProvinceName;
	private final String mCityCode;
	private final LatLonPoint mPoint;

	PoiItem(String title, String adName, String cityName, String provinceName, String cityCode, LatLonPoint point) {
		mTitle = title;
		mAdName = adName;
		mCityName = cityName;
		mProvinceName = provinceName;
		mCityCode = cityCode;
		mPoint = point;
	}

	public String getTitle() {
		return mTitle;
	}

	/** The address line; for these places the place's own name. */
	public String getSnippet() {
		return mTitle;
	}

	public String getAdName() {
		return mAdName;
	}

	public String getCityName() {
		return mCityName;
	}

	public String getProvinceName() {
		return mProvinceName;
	}

	public String getCityCode() {
		return mCityCode;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	/** Province, city (left out when it repeats the province, as for Beijing), district and name. */
	public String getFormatAddress() {
		return mProvinceName + (mCityName.equals(mProvinceName) ? "" : mCityName) + mAdName + mTitle;
	}
}

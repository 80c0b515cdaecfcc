/*
 * Plain holder pairing a city's name with its one-character section title, which
 * PingyingComparator sorts by.
 */
package com.tallanix.mapsearch;

public class CityModel {

	private String mCityName;

	private String mNameTitle;

	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	public String getCityName() {
		return mCityName;
	}

	public void setNameTitle(String nameTitle) {
		this.mNameTitle = nameTitle;
	}

	public String getNameTitle() {
		return mNameTitle;
	}
	
}

/* Stand-in for AMap cloud SDK's CloudItem: one row of the cloud table (a host), with its custom fields. */
package com.amap.api.cloud.model;

import java.util.HashMap;

public class CloudItem {
	private final String mId;
	private final String mTitle;
	private final String mSnippet;
	private final LatLonPoint mPoint;
	private final HashMap<String, String> mCustomfield;

	public CloudItem(String id, String title, String snippet, LatLonPoint point, HashMap<String, String> customfield) {
		mId = id;
		mTitle = title;
		mSnippet = snippet;
		mPoint = point;
		mCustomfield = customfield;
	}

	public String getID() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public HashMap<String, String> getCustomfield() {
		return mCustomfield;
	}
}

/* Stand-in for AMap cloud SDK's CloudResult: one page of a cloud table search. */
package com.amap.api.cloud.search;

import com.amap.api.cloud.model.CloudItem;

import java.util.ArrayList;

public class CloudResult {
	private final CloudSearch.Query mQuery;
	private final int mPageCount;
	private final ArrayList<CloudItem> mClouds;

	CloudResult(CloudSearch.Query query, int pageCount, ArrayList<CloudItem> clouds) {
		mQuery = query;
		mPageCount = pageCount;
		mClouds = clouds;
	}

	public CloudSearch.Query getQuery() {
		return mQuery;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public ArrayList<CloudItem> getClouds() {
		return mClouds;
	}
}

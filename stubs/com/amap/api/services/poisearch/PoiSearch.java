/*
 * Stand-in for AMap search SDK's PoiSearch: answers from the place table (Places). With a bound it
 * gives the places within its radius, nearest first; without one, the places whose address holds
 * the keyword (or whose name the keyword holds), in the query's city (code or name) if one is set.
 * The answer comes on the main thread with code 0 (success), at most pageSize places.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiSearch {

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	public static class Query {
		private final String mQuery;
		private final String mCity;
		private int mPageSize = 20;

		public Query(String query, String ctgr, String city) {
			mQuery = query == null ? "" : query;
			mCity = city;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}
	}

	public static class SearchBound {
		private final LatLonPoint mCenter;
		private final int mRadius;

		public SearchBound(LatLonPoint center, int radius) {
			mCenter = center;
			mRadius = radius;
		}
	}

	private final Query mQuery;
	private SearchBound mBound;
	private OnPoiSearchListener mListener;

	public PoiSearch(Context context, Query query) {
		mQuery = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		mListener = listener;
	}

	public void setBound(SearchBound bound) {
		mBound = bound;
	}

	public void searchPOIAsyn() {
		ArrayList<PoiItem> pois = new ArrayList<PoiItem>();
		for (PoiItem item : Places.ALL) {
			if (mBound != null ? distance(item) <= mBound.mRadius : matches(item)) {
				pois.add(item);
			}
		}
		if (mBound != null) {
			Collections.sort(pois, new Comparator<PoiItem>() {
				@Override
				public int compare(PoiItem a, PoiItem b) {
					return Double.compare(distance(a), distance(b));
				}
			});
		}
		final PoiResult result = new PoiResult(mQuery,
				new ArrayList<PoiItem>(pois.subList(0, Math.min(pois.size(), mQuery.mPageSize))));
		final OnPoiSearchListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onPoiSearched(result, 0);
				}
			}
		});
	}

	private boolean matches(PoiItem item) {
		String city = mQuery.mCity;
		if (!TextUtils.isEmpty(city) && !city.equals(item.getCityCode()) && !item.getCityName().startsWith(city)) {
			return false;
		}
		return item.getFormatAddress().contains(mQuery.mQuery) || mQuery.mQuery.contains(item.getTitle());
	}

	private double distance(PoiItem item) {
		return Places.distance(mBound.mCenter.getLatitude(), mBound.mCenter.getLongitude(),
				item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude());
	}
}

/*
 * Stand-in for AMap search SDK's GeocodeSearch: reverse geocoding answered from the place table
 * (Places) with the nearest place; the answer comes on the main thread with code 0 (success).
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	/** Far from every place the address is empty, as the server answers for open sea. */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		LatLonPoint point = query.getPoint();
		PoiItem place = Places.near(point.getLatitude(), point.getLongitude());
		final RegeocodeResult result = new RegeocodeResult(query, place == null ? new RegeocodeAddress("", "")
				: new RegeocodeAddress(place.getFormatAddress(), place.getCityCode()));
		final OnGeocodeSearchListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(result, 0);
				}
			}
		});
	}
}

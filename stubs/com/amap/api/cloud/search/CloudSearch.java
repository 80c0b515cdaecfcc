/*
 * Stand-in for AMap cloud SDK's CloudSearch. The real cloud table mirrors the app's hosts, so this
 * answers from the users the AVOS backend holds: those who accept guests and have a place
 * (latitude/longitude), inside the bound, whose nickname or place text holds the keyword, nearest
 * the bound's centre first, one page (numbered from 0) per search. Custom fields: username, avatar
 * (thumbnail URL), rate (host rating from the backend's getUserHostRate), sex. The search runs on
 * a worker thread; the answer comes on the main thread with code 0, or the AVException's code.
 */
package com.amap.api.cloud.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.cloud.model.AMapCloudException;
import com.amap.api.cloud.model.CloudItem;
import com.amap.api.cloud.model.CloudItemDetail;
import com.amap.api.cloud.model.LatLonPoint;
import com.amap.api.services.core.Places;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CloudSearch {

	public interface OnCloudSearchListener {
		void onCloudSearched(CloudResult result, int rCode);

		void onCloudItemDetailSearched(CloudItemDetail detail, int rCode);
	}

	/** A circle (centre, radius in metres) or a rectangle (lower-left and upper-right corners). */
	public static class SearchBound {
		private final LatLonPoint mLowerLeft;
		private final LatLonPoint mUpperRight;
		private final int mRadius;
		private final double mCenterLat;
		private final double mCenterLon;

		public SearchBound(LatLonPoint center, int radius) {
			mLowerLeft = mUpperRight = null;
			mRadius = radius;
			mCenterLat = center.getLatitude();
			mCenterLon = center.getLongitude();
		}

		public SearchBound(LatLonPoint lowerLeft, LatLonPoint upperRight) {
			if (lowerLeft.getLatitude() > upperRight.getLatitude() || lowerLeft.getLongitude() > upperRight.getLongitude()) {
				throw new IllegalArgumentException("lower-left corner above or right of upper-right corner");
			}
			mLowerLeft = lowerLeft;
			mUpperRight = upperRight;
			mRadius = 0;
			mCenterLat = (lowerLeft.getLatitude() + upperRight.getLatitude()) / 2;
			mCenterLon = (lowerLeft.getLongitude() + upperRight.getLongitude()) / 2;
		}

		double distance(double lat, double lon) {
			return Places.distance(mCenterLat, mCenterLon, lat, lon);
		}

		boolean contains(double lat, double lon) {
			if (mLowerLeft == null) {
				return distance(lat, lon) <= mRadius;
			}
			return lat >= mLowerLeft.getLatitude() && lat <= mUpperRight.getLatitude()
					&& lon >= mLowerLeft.getLongitude() && lon <= mUpperRight.getLongitude();
		}
	}

	public static class Query {
		private final String mQueryString;
		private final SearchBound mBound;
		private int mPageSize = 20;
		private int mPageNum;

		/**
		 * This stub only checks that tableId is non-empty and then drops it, so hosts always come
		 * from the backend's users; in the SDK, tableId names the cloud table that is searched.
		 */
		public Query(String tableId, String query, SearchBound bound) throws AMapCloudException {
			if (tableId == null || tableId.length() == 0 || bound == null) {
				throw new AMapCloudException("invalid parameter");
			}
			mQueryString = query == null ? "" : query;
			mBound = bound;
		}

		public void setPageSize(int pageSize) {
			mPageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			mPageNum = pageNum;
		}

		public int getPageSize() {
			return mPageSize;
		}

		public int getPageNum() {
			return mPageNum;
		}

		public String getQueryString() {
			return mQueryString;
		}

		public SearchBound getBound() {
			return mBound;
		}
	}

	private OnCloudSearchListener mListener;

	public CloudSearch(Context context) {
	}

	public void setOnCloudSearchListener(OnCloudSearchListener listener) {
		mListener = listener;
	}

	public void searchCloudAsyn(final Query query) {
		final OnCloudSearchListener listener = mListener;
		new Thread() {
			@Override
			public void run() {
				CloudResult result = null;
				int code = 0;
				try {
					result = search(query);
				} catch (AVException e) {
					code = e.getCode();
				}
				final CloudResult answer = result;
				final int rCode = code;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onCloudSearched(answer, rCode);
						}
					}
				});
			}
		}.start();
	}

	private static CloudResult search(Query query) throws AVException {
		final SearchBound bound = query.mBound;
		List<AVUser> hosts = new ArrayList<AVUser>();
		for (AVUser user : AVUser.getQuery().whereEqualTo("acceptGuests", true).find()) {
			if (user.has("latitude") && user.has("longitude")
					&& bound.contains(user.getDouble("latitude"), user.getDouble("longitude"))
					&& (holds(user.getString("nickname"), query.mQueryString) || holds(user.getString("locDesc"), query.mQueryString))) {
				hosts.add(user);
			}
		}
		Collections.sort(hosts, new Comparator<AVUser>() {
			@Override
			public int compare(AVUser a, AVUser b) {
				return Double.compare(bound.distance(a.getDouble("latitude"), a.getDouble("longitude")),
						bound.distance(b.getDouble("latitude"), b.getDouble("longitude")));
			}
		});
		int size = Math.max(1, query.mPageSize);
		int from = Math.min(hosts.size(), query.mPageNum * size);
		ArrayList<CloudItem> clouds = new ArrayList<CloudItem>();
		for (AVUser user : hosts.subList(from, Math.min(hosts.size(), from + size))) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("username", user.getUsername());
			AVFile avatar = user.getAVFile("avatarFile");
			fields.put("avatar", avatar == null ? "" : avatar.getThumbnailUrl(true, 100, 100));
			fields.put("rate", hostRate(user.getUsername()));
			fields.put("sex", String.valueOf(user.getInt("sex")));
			clouds.add(new CloudItem(user.getObjectId(), user.getString("nickname"), user.getString("locDesc"),
					new LatLonPoint(user.getDouble("latitude"), user.getDouble("longitude")), fields));
		}
		return new CloudResult(query, (hosts.size() + size - 1) / size, clouds);
	}

	private static boolean holds(String text, String keyword) {
		return keyword.length() == 0 || text != null && text.contains(keyword);
	}

	/** "" (read as 0) when the backend has no rating to give. */
	private static String hostRate(String username) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("username", username);
		try {
			String reply = AVCloud.callFunction("getUserHostRate", params);
			return new JSONObject(reply).getString("aveRate");
		} catch (Exception e) {
			return "";
		}
	}
}

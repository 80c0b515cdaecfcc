/*
 * Runs paged AMap cloud searches for host points in a circle or a rectangle and turns each
 * returned page into HostPointInfo objects. Every search starts at page 0 with 20 items per page.
 * Whenever a page reports more pages, onCloudSearched immediately queries the next one, so one
 * call to search yields one callback per page. Each page is posted through a Handler created with
 * the wrapper, so the listener runs on the constructing thread, which needs a Looper.
 */
package com.tallanix.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.cloud.model.AMapCloudException;
import com.amap.api.cloud.model.CloudItem;
import com.amap.api.cloud.model.CloudItemDetail;
import com.amap.api.cloud.model.LatLonPoint;
import com.amap.api.cloud.search.CloudResult;
import com.amap.api.cloud.search.CloudSearch;
import com.tallanix.basictypes.HostPointInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation for searching hostpoint objects
 */
public class CloudSearchWrapper implements CloudSearch.OnCloudSearchListener{

	/**
	 * Receives one CloudSearchResult per fetched page; moreResults tells whether another page has
	 * already been requested.
	 */
	public interface CloudSearchListener {
		public void onCloudSearched(CloudSearchResult result);
	}
	/**
	 * Read when each page arrives, not when search is called, so changing it mid-search redirects
	 * the later pages.
	 */
	private CloudSearchListener mCloudSearchListener;
	public void setCloudSearchListener(CloudSearchListener listener) {
		mCloudSearchListener = listener;
	}
	
	/**
	 * listener is copied from mCloudSearchListener only when the page had items; with no items it
	 * stays null and the handler drops the result.
	 */
	public class CloudSearchResult {
		public List<HostPointInfo> data;
		public boolean moreResults;
		public CloudSearchListener listener;
	}
	
	private static final int CLOUD_SEARCHED = 1;
	private static final int CLOUD_ITEM_DETAIL_SEARCHED = 2;
	
	private Context mContext;
	private ResultHandler mResultHandler;
	
	private static final String LOG_TAG = "CloudSearchWrapper";
	
	public CloudSearchWrapper(Context context) {
		mContext = context;
		mResultHandler = new ResultHandler();
	}
	
	/**
	 * Static so it holds no reference to the wrapper; everything it needs travels in msg.obj.
	 */
	private static class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case CLOUD_SEARCHED:
				CloudSearchResult searchResult = (CloudSearchResult)msg.obj;
				CloudSearchListener listener = searchResult.listener;
				if(listener != null) {
					listener.onCloudSearched(searchResult);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Search Host Point info in an area with the specified circle
	 * @param keyword
	 * @param latitude
	 * @param longitude
	 * @param radius
	 */
	public void search(String keyword, double latitude, double longitude, int radius) {
		LatLonPoint centerPoint = new LatLonPoint(latitude, longitude);
		CloudSearch.SearchBound searchBound = new CloudSearch.SearchBound(centerPoint, radius);
		int pageSize = 20;
		int currentPageNum = 0;
		
		searchImpl(keyword, searchBound, pageSize, currentPageNum);
	}
	
	/**
	 * Search Host Point info in an area with the specified rectangle <br/>
	 * The rectangle is defined by it's left-bottom corner
	 * and the right-top corner
	 * @param keyword
	 * @param lowerLeftLatitude
	 * @param lowerLeftLongitude
	 * @param upperRightLatitude
	 * @param upperRightLongitude
	 */
	public void search(String keyword, double lowerLeftLatitude, double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
		// An IllegalArgumentException thrown while building the rectangle bound or starting the
		// search is caught and printed, and no listener callback follows.
		try {
			CloudSearch.SearchBound searchBound = new CloudSearch.SearchBound(new LatLonPoint(lowerLeftLatitude, lowerLeftLongitude), new LatLonPoint(upperRightLatitude, upperRightLongitude));
			int pageSize = 20;
			int currentPageNum = 0;
			
			searchImpl(keyword, searchBound, pageSize, currentPageNum);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a fresh CloudSearch for each page and registers this wrapper as its listener, so
	 * every page, including follow-ups issued from onCloudSearched, returns to the same callback;
	 * a failure to build the query is printed and no callback follows.
	 */
	private void searchImpl(String keyword, CloudSearch.SearchBound searchBound, int pageSize, int currentPageNum) {
		CloudSearch mCloudSearch;
		
		try {
			CloudSearch.Query query = new CloudSearch.Query("546ad522e4b08f472bf43036", keyword, searchBound);
			query.setPageSize(pageSize);
			query.setPageNum(currentPageNum);
			mCloudSearch = new CloudSearch(mContext);
			mCloudSearch.setOnCloudSearchListener(this);
			mCloudSearch.searchCloudAsyn(query);
		} catch (AMapCloudException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCloudSearched(CloudResult result, int arg1) {
		
		CloudSearchResult searchResult = new CloudSearchResult();
		searchResult.data = new ArrayList<HostPointInfo>();
		List<CloudItem> items = (result == null) ? null : result.getClouds();
		
		if(items != null) {
			for(CloudItem item : items) {
				//Parse CloudItem to HostPointInfo object
				String username = "";
				String avatarUrl = "";
				double rate = 0;
				int sex = 0;
				
				for(Map.Entry<String, String> entry : item.getCustomfield().entrySet()) {
					String v = entry.getValue();
					if(entry.getKey().equals("username")) {
						username = v;
					} else if(entry.getKey().equals("avatar")) {
						avatarUrl = v;
					} else if(entry.getKey().equals("rate")) {
						// An empty rate or sex is replaced by "0" before parsing, so blank fields
						// yield 0 instead of a parse error.
						if(TextUtils.isEmpty(v)) {
							v = "0";
						}
						rate = Double.valueOf(v);
					} else if(entry.getKey().equals("sex")) {
						if(TextUtils.isEmpty(v)) {
							v = "0";
						}
					sex = Integer.valueOf(v);
					}
				}
				
				HostPointInfo hpi = new HostPointInfo()
				.setLocationID(item.getID())
				.setNickname(item.getTitle())
				.setUsername(username)
				.setLocDesc(item.getSnippet())
				.setLatitude(item.getLatLonPoint().getLatitude())
				.setLongitude(item.getLatLonPoint().getLongitude())
				.setAvatarUrl(avatarUrl)
				.setRate(rate)
				.setSex(sex);
				
				searchResult.data.add(hpi);
				Log.i(LOG_TAG, "got host point object:");
				Log.i(LOG_TAG, HostPointInfo.toJSONObject(hpi).toJSONString());
			}
			
			searchResult.listener = mCloudSearchListener;
		}
		
		// Pages are numbered from 0. With pageCount 3, pages 0 and 1 each request the next page (3
		// > 1, 3 > 2), while page 2 gives 3 > 3 false, so moreResults is false and the chain
		// stops.
		boolean moreResults = false;
		if (result != null) {
			CloudSearch.Query currentQuery = result.getQuery();
			int currentPageNum = currentQuery.getPageNum();
			int pageCount = result.getPageCount();
			if (pageCount > currentPageNum + 1) {
				moreResults = true;
				//Fetch more results
				String keyword = currentQuery.getQueryString();
				CloudSearch.SearchBound searchBound = currentQuery.getBound();
				int pageSize = currentQuery.getPageSize();
				searchImpl(keyword, searchBound, pageSize, currentPageNum + 1);
				
			}
		}
		
		searchResult.moreResults = moreResults;
		// Sent after any next-page request has started; the result crosses to the handler's thread
		// before the listener sees it.
		mResultHandler.sendMessage(mResultHandler.obtainMessage(CLOUD_SEARCHED, searchResult));
	}

	@Override
	public void onCloudItemDetailSearched(CloudItemDetail arg0, int arg1) {
		
	}

}

/*
 * Keeps a most-recent-first list of at most eight clicked host points and persists it as a JSON
 * array in an internal-storage file. Call initialize, then load before any click or read, since
 * mHistory stays null until load runs. onHostPointClick reorders or inserts entries, and save
 * writes the file only when something changed. Each method that touches the list locks on the
 * instance.
 */
package com.tallanix.services;

import android.content.Context;

import com.sromku.simple.storage.SimpleStorage;
import com.tallanix.basictypes.HostPointInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HostPointHistoryData {
	//Singleton mode
	private static HostPointHistoryData mInstance = null;
	private static Object mLock = new Object();
	private HostPointHistoryData() { }
	public static HostPointHistoryData getInstance() {
		if(mInstance == null) {
			synchronized (mLock) {
				if(mInstance == null) {
					mInstance = new HostPointHistoryData();
				}
			}
		}
		return mInstance;
	}
	
	private Context mContext;
	public void initialize(Context context) {
		mContext = context;
		mDataModified = false;
		mDataLoaded = false;
	}
	
	private List<HostPointInfo> mHistory;
	private static final int MAX_HISTORY_SIZE = 8;
	private boolean mDataModified;
	private boolean mDataLoaded;
	
	private static final String FILE_NAME = "searchHistory.bin";
	/**
	 * Skips writing when nothing changed since the last load or save; after writing it also marks
	 * the data loaded, so a later load cannot overwrite the in-memory list.
	 */
	public void save() {
		synchronized(this) {
			if(mDataModified) {
				mDataModified = false;
				mDataLoaded = true;
				
				JSONArray jsonArray = HostPointInfo.toJSONArray(mHistory);
				//Convert JSONArray to String and save to storage
				String dataString = jsonArray.toJSONString() ;
					
				String directoryName = mContext.getFilesDir().getName();
				SimpleStorage.getInternalStorage(mContext).createFile(directoryName, FILE_NAME, dataString);
			}
		}
	}
	
	public void load() {
		synchronized(this) {
			// Runs only once after initialize. A corrupt file yields an empty list not marked
			// modified, while a missing file yields an empty list marked modified, so the next
			// save creates the file.
			if(!mDataLoaded) {
				String directoryName = mContext.getFilesDir().getName();
				boolean historyExist = SimpleStorage.getInternalStorage(mContext).isFileExist(directoryName, FILE_NAME);
				if(historyExist) {
					//Load history from local file
					String dataString = SimpleStorage.getInternalStorage(mContext).readTextFile(directoryName, FILE_NAME);
					JSONParser parser = new JSONParser();
					JSONArray jsonArray;
					try {
						Object obj = parser.parse(dataString);
						jsonArray = (JSONArray)obj;
						mHistory = HostPointInfo.fromJSONArray(jsonArray);
						mDataModified = false;
						mDataLoaded = true;
					} catch (ParseException e) {
						e.printStackTrace();
						//may be data corrupted, discard previous data
						mHistory = new ArrayList<HostPointInfo>();
						mDataModified = false;
						mDataLoaded = true;
					}
				} else {
					//no previous history data, initialize mHistory object
					mHistory = new ArrayList<HostPointInfo>();
					mDataModified = true;
					mDataLoaded = true;
				}
			}
		}
	}
	
	public void onHostPointClick(HostPointInfo hpi) {
		synchronized (this) {
			boolean found = false;
			for (int i = 0; i < mHistory.size(); i++) {
				HostPointInfo pHpi = mHistory.get(i);
				if (HostPointInfo.isEqual(hpi, pHpi)) {
					// Swapping downward from i to 1 shifts entries 0..i-1 back one place and moves
					// the match to index 0, e.g. clicking C in [A,B,C] gives [C,A,B]; the slot is
					// then replaced with hpi so the newest copy is kept.
					for (int j = i; j > 0; j--) {
						Collections.swap(mHistory, j, j - 1);
					}
					mHistory.set(0, hpi);
					found = true;
					break;
				}
			}

			if (!found) {
				mHistory.add(0, hpi);
				// New entries go in front; once the list passes eight, the oldest entry at the end
				// is dropped.
				if (mHistory.size() > MAX_HISTORY_SIZE) {
					mHistory.remove(mHistory.size() - 1);
				}
			}

			mDataModified = true;
		}
	}
	
	/**
	 * Return host point history
	 * @return
	 */
	public List<HostPointInfo> getHostPointHistory() {
		synchronized (this) {
			return mHistory;
		}
	}
}

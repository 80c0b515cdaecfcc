/*
 * Holds the user's favorite host points in memory, persists them as a JSON array in an
 * internal-storage file, and keeps a sync flag in shared preferences. initialize registers with
 * the EventBus, load reads the file once, add and remove edit the list, and save writes it back
 * when it has been modified. A logout event empties the list, clears the sync flag and saves the
 * empty list. The list methods need load first, since mFavorites is null until load or clear runs.
 */
package com.tallanix.services;

import android.content.Context;

import com.sromku.simple.storage.SimpleStorage;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.events.WTEvents;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class LocalFavoriteData {
	//Singleton mode
	private static LocalFavoriteData mInstance = null;
	private static Object mLock = new Object();
	private LocalFavoriteData() {};
	public static LocalFavoriteData getInstance() {
		if(mInstance == null) {
			synchronized (mLock) {
				if(mInstance == null) {
					mInstance = new LocalFavoriteData();
				}
			}
		}
		return mInstance;
	}
	
	private static final String FILE_NAME = "favorites.bin";
	private Context mContext;
	private List<HostPointInfo> mFavorites;
	private boolean mDataLoaded = false;
	private boolean mDataModified = false;
	
	public void initialize(Context context) {
		synchronized (this) {
			mContext = context;
			// This registration is what routes LogoutEvent to onEventBackgroundThread.
			EventBus.getDefault().register(this);
		}
	}
	
	public boolean contains(HostPointInfo hpi) {
		synchronized (this) {
			for(HostPointInfo pHpi : mFavorites) {
				if(HostPointInfo.isEqual(pHpi, hpi)) {
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Remove favorite in local data
	 * @param hpi
	 */
	public void remove(HostPointInfo hpi) {
		synchronized (this) {
			// Only the first match is removed; the break is needed because continuing the for-each
			// after removing from the list would throw ConcurrentModificationException.
			for (HostPointInfo pHpi : mFavorites) {
				if (HostPointInfo.isEqual(pHpi, hpi)) {
					mFavorites.remove(pHpi);
					mDataModified = true;
					break;
				}
			}
		}
	}
	
	/**
	 * Add to local data
	 * @param hpi
	 */
	public void add(HostPointInfo hpi) {
		synchronized (this) {
			// A match is replaced in place and keeps its position; only a new favorite is inserted
			// at the front, so add never creates a duplicate.
			for (int i = 0; i < mFavorites.size(); i++) {
				HostPointInfo h = mFavorites.get(i);
				if (HostPointInfo.isEqual(h, hpi)) {
					mFavorites.set(i, hpi);
					mDataModified = true;
					return;
				}
			}

			mFavorites.add(0, hpi);
			mDataModified = true;
		}
	}
	
	public List<HostPointInfo> getFavorites() {
		synchronized (this) {
			return mFavorites;
		}
	}
	
	public void save() {
		synchronized (this) {
			if (mDataModified) {
				String directoryName = mContext.getFilesDir().getName();
				//Convert JSONArray to String and save to storage
				String dataString = HostPointInfo.toJSONArray(mFavorites).toJSONString() ;
				SimpleStorage.getInternalStorage(mContext).createFile(directoryName, FILE_NAME, dataString);
				
				// Marking the data loaded after a write keeps a later load from replacing the
				// in-memory list.
				mDataLoaded = true;
				mDataModified = false;
		    }
		}
	}

	public void load() {
		synchronized (this) {
			// Loads at most once. A corrupt file gives an empty list not marked modified, and a
			// missing file gives an empty list marked modified, so save creates the file.
			if (!mDataLoaded) {
				String directoryName = mContext.getFilesDir().getName();
				boolean fileExist = SimpleStorage.getInternalStorage(mContext).isFileExist(directoryName, FILE_NAME);
				if (fileExist) {
					// load favorites from local file
					String dataString = SimpleStorage.getInternalStorage(mContext).readTextFile(directoryName, FILE_NAME);
					JSONParser parser = new JSONParser();
					JSONArray jsonArray;
					try {
						Object obj = parser.parse(dataString);
						jsonArray = (JSONArray) obj;
						mFavorites = HostPointInfo.fromJSONArray(jsonArray);
						mDataModified = false;
						mDataLoaded = true;
					} catch (ParseException e) {
						e.printStackTrace();
						// may be data corrupted, discard previous data
						mFavorites = new ArrayList<HostPointInfo>();

						mDataModified = false;
						mDataLoaded = true;
					}
				} else {
					// no previous favorites data, initialize mFavorites object
					mFavorites = new ArrayList<HostPointInfo>();
					mDataModified = true;
					mDataLoaded = true;
				}
			}
		}
	}
	
	public void addAll(List<HostPointInfo> hostPointInfos) {
		synchronized (this) {
			// The lock is reentrant, so each add takes it again inside the held one; an entry
			// matching an existing favorite replaces it in place.
			for (HostPointInfo h : hostPointInfos) {
				add(h);
			}
		}
	}
	/**
	 * The flag is the presence of the sync_mark key: true stores it, false removes it, and
	 * isSynchronized checks only whether the key exists.
	 */
	public void setSynchronized(boolean isSynchronized) {
		synchronized (this) {
			if (isSynchronized) {
				mContext.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putBoolean("sync_mark", true).commit();
			} else {
				mContext.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().remove("sync_mark").commit();
			}
		}
	}
	
	public boolean isSynchronized() {
		synchronized (this) {
		    return mContext.getSharedPreferences("favorites", Context.MODE_PRIVATE).contains("sync_mark");
		}
	}
	
	/**
	 * On LogoutEvent, clear the memory data, set the synchronized mark to false,
	 * and then write the data to disk.
	 * @param logoutEvent
	 */
	public void onEventBackgroundThread(WTEvents.LogoutEvent logoutEvent) {
		// Runs on an EventBus background thread; holding the lock across clear, the flag reset and
		// save keeps other callers from seeing the list emptied but not yet saved.
		synchronized (this) {
			clear();
			setSynchronized(false);
			save();	
		}
	}
	
	public void clear() {
		synchronized (this) {
		    mFavorites = new ArrayList<HostPointInfo>();
		    mDataModified = true;
		}
	}
	
	public int getCount() {
		synchronized (this) {
			// Unlike the other accessors, this one tolerates an unloaded list and reports 0.
			if (mFavorites == null) { 
				return 0;
			} else {
				return mFavorites.size();
			}
		}
	}
	
	public boolean isLoaded() {
		return mDataLoaded;
	}
}

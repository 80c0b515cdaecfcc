/*
 * Keeps one process-wide, in-memory list of a user's message items, stores it with an unread
 * counter and a refreshed flag in a per-user JSON file in internal storage, and merges in copies
 * fetched from cloud functions. A caller runs initialize with a context, then load for the user,
 * changes the data through refresh, refreshItem, remove or the counter methods, and finally calls
 * save, which writes only if something changed since the last write. State changes happen under a
 * lock on the singleton itself, but refresh does its network paging before taking that lock.
 * Logout and login events from the event bus clear the list or reset the refreshed flag.
 */
package com.tallanix.services;

import android.content.Context;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.sromku.simple.storage.SimpleStorage;
import com.tallanix.events.WTEvents;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MessageData {
	/**
	 * One message record, written out by toJSONObject and read back by fromJSONObject; since
	 * equals is not overridden, list removal matches it by identity.
	 */
	public static class ItemData implements Serializable{
		private static final long serialVersionUID = 1457152513530107067L;
		public String				guestUsername;
		public String				hostUsername;
		public String				guestNickname;
		public String				hostNickname;
		public String				guestAvatarUrl;
		public String				hostAvatarUrl;
		public boolean				done;
		public long				 	reqStatus;
		public String				requestMessage;
		public String				guestComment;
		public String				hostComment;
		public double				hostRating;
		public double				guestRating;
		public	String				visitID;

		public	String				messageID;
		public	long				messageDate;
		public	String				content;
		public	String				reporter;
		public	String				beReporter;
	}
	
	/**
	 * Monitor used only while creating the singleton in getInstance.
	 */
	private static Object mLock = new Object();	
	private static MessageData mInstance = null;
	/**
	 * Stays null until load or clear assigns it, so getDatas and remove need one of those to have
	 * run first.
	 */
	private List<ItemData> mDatas;
	/**
	 * Once true, load returns without touching the file.
	 */
	private boolean mLoaded = false;
	/**
	 * Set by list changes and by increaseNewMessagesCount; save writes only while it is true and
	 * then clears it.
	 */
	private boolean mModified = false;
	/**
	 * Unread count, persisted in the file under newMessagesCount.
	 */
	private long mNewMessagesCount = 0L;
	/**
	 * First context given to initialize; load and save both need it, so initialize must run before
	 * them.
	 */
	private Context mContext;
	/**
	 * Persisted in the file; refresh sets it, while clear, a LoginEvent or a load with no file set
	 * it back to false.
	 */
	private boolean mRefreshed = false;

	private  MessageData() {
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static MessageData getInstance() {
		if (mInstance == null) {
			synchronized (mLock) {
				if (mInstance == null)
					mInstance = new MessageData();
			}
		}

		return mInstance;
	}

	/**
	 * For example, username "u42" gives "u42.messages.bin"; the content is JSON text despite the
	 * suffix.
	 */
	private String makeFileName(String username) {
		return username + ".messages.bin"; 
	}
	
	public void initialize(Context context) {
		synchronized (this) {
			// Only the first call stores the context and registers with the bus, so the receiver's
			// call on every push does not register this object twice.
			if (mContext == null) {
				mContext = context;
	
				EventBus.getDefault().register(this);
			}
		}
	}

	public void load(String username) {
		synchronized (this) {
			if (!mLoaded) {
				try {
					String rootPath = mContext.getFilesDir().getName();
					boolean exist = SimpleStorage.getInternalStorage(mContext).isFileExist(rootPath, makeFileName(username));
					
					// No file yet means nothing has been saved for this user, so the list starts
					// empty with a zero count.
					if (!exist) {
						mDatas = new ArrayList<ItemData>();
						mNewMessagesCount = 0L;
						mRefreshed = false;
					} else {
						String content = SimpleStorage.getInternalStorage(mContext).readTextFile(rootPath, makeFileName(username));
								
						JSONParser parser = new JSONParser();
						// Reads back the datas, newMessagesCount and refreshed keys written by
						// save; json-simple returns integer numbers as Long, hence the Long casts.
						JSONObject json = (JSONObject)parser.parse(content);
						
						mDatas = MessageData.fromJSONArray((JSONArray)json.get("datas"));
						mNewMessagesCount = (Long)json.get("newMessagesCount");
						mRefreshed = (Boolean)json.get("refreshed");
					}
				} catch (ParseException e) {
					e.printStackTrace();
					// On unparsable content the list starts empty while the counter and flag keep
					// their earlier values; mLoaded is still set, so no retry happens until clear.
					mDatas = new ArrayList<ItemData>();
				}
				mLoaded = true;

			} 
		}
	}

	/**
	 * The username must be the one given to load, because the file name is derived from it.
	 */
	public void save(String username) {
		synchronized (this) {
			if (mModified) {
				String rootPath = mContext.getFilesDir().getName();
				
				JSONObject json = new JSONObject();
			
				json.put("datas", toJSONArray(mDatas));
				json.put("newMessagesCount", mNewMessagesCount);
				json.put("refreshed", mRefreshed);
				
				String content = json.toJSONString();
				SimpleStorage.getInternalStorage(mContext).createFile(rootPath, makeFileName(username), content);
				mModified  = false;
			}
		}
	}
	
	private static JSONArray toJSONArray(List<ItemData> list) {
		JSONArray jsonArray = new JSONArray();
		
		for (ItemData item : list) {
			jsonArray.add(toJSONObject(item));
		}

		return jsonArray;
	}
	
	private static List<ItemData> fromJSONArray(JSONArray jsonArray) {
		List<ItemData> dataList = new ArrayList<ItemData>();
		for (Object obj : jsonArray) {
			ItemData item = fromJSONObject((JSONObject)obj);
			dataList.add(item);
		}
		
		return dataList;
	}

	private static JSONObject toJSONObject(ItemData item) {
		JSONObject json = new JSONObject();
		json.put("guestUsername", item.guestUsername);
		json.put("hostUsername", item.hostUsername);
		json.put("guestNickname", item.guestNickname);
		json.put("hostNickname", item.hostNickname);
		json.put("guestAvatarUrl", item.guestAvatarUrl);
		json.put("hostAvatarUrl", item.hostAvatarUrl);
		json.put("reqStatus", item.reqStatus);
		json.put("done", item.done);
		json.put("requestMessage", item.requestMessage);
		json.put("guestComment", item.guestComment);
		json.put("hostComment", item.hostComment);
		// Ratings are stored as strings under guestRate and hostRate rather than the field names,
		// and fromJSONObject parses them back, for example 4.5 becomes "4.5" and back to 4.5.
		json.put("guestRate", Double.toString(item.guestRating));
		json.put("hostRate", Double.toString(item.hostRating));
		json.put("visitID", item.visitID);
		json.put("messageID", item.messageID);
		json.put("messageDate", item.messageDate);
		json.put("content", item.content);
		json.put("reporter", item.reporter);
		json.put("beReporter", item.beReporter);
		
		return json;
	}
	
	private static ItemData fromJSONObject(JSONObject jsonItem) {
		ItemData item = new ItemData();
		item.guestUsername = (String)jsonItem.get("guestUsername");
		item.hostUsername = (String)jsonItem.get("hostUsername");
		item.guestNickname = (String)jsonItem.get("guestNickname");
		item.hostNickname = (String)jsonItem.get("hostNickname");
		item.guestAvatarUrl = (String)jsonItem.get("guestAvatarUrl");
		item.hostAvatarUrl = (String)jsonItem.get("hostAvatarUrl");
		// reqStatus, done and messageDate are unboxed, so every record must carry these keys with
		// non-null values or a NullPointerException escapes.
		item.reqStatus = (Long)jsonItem.get("reqStatus");
		item.done	= (Boolean)jsonItem.get("done");
		item.requestMessage = (String)jsonItem.get("requestMessage");
		item.guestComment = (String)jsonItem.get("guestComment");
		item.hostComment = (String)jsonItem.get("hostComment");
		item.guestRating = Double.valueOf((String)jsonItem.get("guestRate"));
		item.hostRating = Double.valueOf((String)jsonItem.get("hostRate"));
		item.visitID = (String)jsonItem.get("visitID");
		item.messageID = (String)jsonItem.get("messageID");
		item.messageDate = (Long)jsonItem.get("messageDate");
		item.content = (String)jsonItem.get("content");
		item.reporter = (String)jsonItem.get("reporter");
		item.beReporter = (String)jsonItem.get("beReporter");
		
		return item;
	}
	
	/**
	 * Deletes only on the server through the removeUserMessages cloud function and leaves the
	 * local list untouched; failures surface as AVException.
	 */
	public void removeServerMessage(ItemData msg) throws AVException {
		final String fname = "removeUserMessages";

        Map<String, Object> mapMessage = new HashMap<String , Object>();
        mapMessage.put("messageID", msg.messageID);
        AVCloud.callFunction(fname, mapMessage);

	}

	
	/**
	 * Does the same conversion as fromJSONArray, by index; download uses it for the results array.
	 */
	protected static List<ItemData> parseResults(JSONArray jsonArray) {
		List<ItemData> datas = new ArrayList<ItemData>();

		int i, size = jsonArray.size();
		for (i = 0; i < size; i++) {
			
			JSONObject jsonItem = (JSONObject)jsonArray.get(i);
			ItemData item = MessageData.fromJSONObject(jsonItem);
			datas.add(item);
		}

		return datas;
	}

	public void refresh(String username) {
		// @desc : refresh the local msg data from server
		final int	C_NUMBER_PER_PULL = 100;
		
		// Pages through the server using the count gathered so far as the offset, until a page
		// comes back empty: with 250 messages the calls use from 0, 100, 200 and 250, and the last
		// one returns nothing. A failed download also returns an empty list, which ends the loop
		// with whatever was already gathered.
		List<ItemData> newItems = new ArrayList<ItemData>();
		while (true) {
			List<ItemData> pulled = MessageData.download(username, newItems.size(), C_NUMBER_PER_PULL);
			if (pulled.size() == 0) {
				break;
			}
			
			newItems.addAll(pulled);
		}
		
		// Each fetched item replaces the stored one with the same messageID or is appended; then
		// the list is re-sorted, flagged as refreshed and the unread count is zeroed, with
		// resetNewMessagesCount re-entering the same monitor.
		synchronized (this) {
			for (ItemData dt : newItems) {
				updateItem(dt);
			}
			
			sortByMessageDate();
			
			mRefreshed = true;
			resetNewMessagesCount();
		}
	}

	private void sortByMessageDate() {
		Collections.sort(mDatas, new Comparator<ItemData>() {

			@Override
			public int compare(ItemData lhs, ItemData rhs) {
				// Sorts newest first, comparing rather than subtracting because a long difference
				// cast to int could flip sign; for example, dates 9 and 5 put 9 first.
				return (rhs.messageDate == lhs.messageDate ? 0 : (rhs.messageDate < lhs.messageDate ? -1 : 1));
			} });
		
		// Sorting counts as a change, so the next save writes the file even when the order was
		// already right.
		mModified = true;
	}
	
	/**
	 * Calls getUserMessages with the username, offset and page size, and expects a JSON object
	 * whose results array holds records in the fromJSONObject layout; any AVException or parse
	 * error yields an empty list instead of throwing.
	 */
	private static List<ItemData> download(String username, int from, int count) {
		final String fname = "getUserMessages";

		Map<String, Object> mapMessage = new HashMap<String, Object>();
        mapMessage.put("username", username);
        mapMessage.put("from", from);
        mapMessage.put("count", count);

        List<ItemData> datas;
        try {
			String result = AVCloud.callFunction(fname, mapMessage);
			
			try {
				JSONParser parser = new JSONParser();
				JSONObject json = (JSONObject) parser.parse(result);
				JSONArray jsonArray = (JSONArray)json.get("results");
	
				
				datas = MessageData.parseResults(jsonArray);
			} catch (ParseException e) {
				e.printStackTrace();
				datas = new ArrayList<ItemData>();
			} 
		} catch (AVException e) {
			e.printStackTrace();
			datas = new ArrayList<ItemData>();
		}

		return datas;
	}
	
	public List<ItemData> getDatas() {
		synchronized (this) {
			// The new list holds the same item objects, so callers can iterate it while refresh
			// edits mDatas, and remove still finds those items by identity.
			return new ArrayList<ItemData>(mDatas);
		}
	}

	public void remove(ItemData item) {
		synchronized (this) {
			// ItemData has no equals, so only the exact object, for example one taken from
			// getDatas, is removed.
			mDatas.remove(item);
			mModified = true;
		}
	}

	public void clear() {
		synchronized (this) {
			mDatas = new ArrayList<ItemData>();
			mModified = true;
			mRefreshed = false;
			mNewMessagesCount = 0L;
			// the next user's messages are read again by load()
			mLoaded = false;
		}
	}

	/**
	 * greenrobot EventBus calls this on a background thread once initialize has registered this
	 * object; the emptied list is marked modified, so a later save would write an empty file.
	 */
	public void onEventBackgroundThread(WTEvents.LogoutEvent evt) {
		clear();
	}

	public void onEventBackgroundThread(WTEvents.LoginEvent evt) {
		synchronized (this) {
			// After a new login, isRefreshed reports false until the next refresh.
			mRefreshed = false;
		}
	}

	/**
	 * Sends a visit's new request status through the dealCouchReq cloud function; local items are
	 * not changed here, and errors surface as AVException.
	 */
	public void dealCouchReq(long status, String visitID) throws AVException {
		final String fname = "dealCouchReq";

		Map<String, Object> mapMessage = new HashMap<String, Object>();
		mapMessage.put("visitID", visitID);
		mapMessage.put("reqStatus", status);
		
		AVCloud.callFunction(fname, mapMessage);
	}

	/**
	 * Fetches one message, merges it by messageID and re-sorts under the lock; network and parse
	 * failures are only printed and leave the list as it was.
	 */
	public void refreshItem(String messageID) {
		final String fname = "getSingleUserMessage";

		Map<String, Object> mapMessage = new HashMap<String, Object>();
		mapMessage.put("messageID", messageID);
        
        try {
			String result = AVCloud.callFunction(fname, mapMessage);
			JSONParser parser = new JSONParser();
			JSONObject jsonObj;
			try {
				jsonObj = (JSONObject)parser.parse(result);

				ItemData itemData = MessageData.fromJSONObject(jsonObj);
				
				synchronized (this) {
					updateItem(itemData);
					sortByMessageDate();
				}
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        
			
		} catch (AVException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Replaces, at the same index, the stored item whose messageID equals the new one, or appends
	 * the new item; a null item or a null list changes nothing. Every stored item needs a non-null
	 * messageID for the equals call.
	 */
	private void updateItem(ItemData newItemData) {
		synchronized (this) {
			boolean found = false;
			if (newItemData != null && mDatas != null) {
				for (ItemData itemData : mDatas) {
					if (itemData.messageID.equals(newItemData.messageID)) {
						mDatas.set(mDatas.indexOf(itemData), newItemData);
						mModified = true;
						found = true;
						break;
					} 
				}
				
				if (!found) {
					if (mDatas == null) {
						mDatas = new ArrayList<ItemData>();
					}
					mDatas.add(newItemData);
					mModified = true;
				}
			}
		}	
	}

	public long getNewMessageCount() {
		return mNewMessagesCount;	
	}

	/**
	 * Marks the data modified so save persists the change, and returns the total after the
	 * addition, for example 3 plus 1 returns 4.
	 */
	public long increaseNewMessagesCount(long i) {
		synchronized (this) {
			mNewMessagesCount += i;
			mModified = true;
		}
		return mNewMessagesCount;
	}

	/**
	 * The zero reaches the file only at a save after some other change has set mModified; in
	 * refresh the sort does that.
	 */
	public void resetNewMessagesCount() {
		synchronized (this) {
			mNewMessagesCount = 0;
		}
	}

	public boolean isRefreshed() {
		return mRefreshed;
	}

	public void setRefreshedStatus(boolean bRefreshed) {
		synchronized (this) {
			mRefreshed = bRefreshed;
		}
	}

}

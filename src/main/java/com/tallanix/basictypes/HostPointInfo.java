/*
 * Serializable value object for one host's map point: identity, location text, avatar, rating and
 * sex. Chainable setters return this, so clone and fromJSONObject build instances in one
 * expression. Static helpers convert to and from json-simple objects and arrays, and wrap points
 * in Android Location objects that carry the original instance in their extras.
 */
package com.tallanix.basictypes;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HostPointInfo implements Serializable {
	public static final int SEX_MALE=0;
	public static final int SEX_FEMALE=1;
	private static final long serialVersionUID = 7248480870695229313L;
	private double mLatitude;
	private double mLongitude;
	private String mNickname;
	private String mUsername;
	private String mUserObjectId;
	private String mLocDesc;
	private String mLocationID;
	private String mAvatarUrl;
	private double mRate;
	private long mSex;

	public double getLatitude() {
		return mLatitude;
	}

	public HostPointInfo setLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
		return this;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public HostPointInfo setLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
		return this;
	}

	/**
	 * Returns the nickname, the same value as getNickname; toLocationList and isEqual use it as
	 * the display name.
	 */
	public String getTitle() {
		return mNickname;
	}

	public HostPointInfo setNickname(String mNickname) {
		this.mNickname = mNickname;
		return this;
	}

	public String getUsername() {
		return mUsername;
	}
	
	public String getNickname() {
		return mNickname;
	}
	public String getUserObjectId() {
		return mUserObjectId;
	}

	public HostPointInfo setUsername(String mUsername) {
		this.mUsername = mUsername;
		return this;
	}
	
	public HostPointInfo setUserObjectId(String userobjectId) {
		this.mUserObjectId = userobjectId;
		return this;
	}

	public String getAddress() {
		return mLocDesc;
	}

	public HostPointInfo setLocDesc(String mAddress) {
		this.mLocDesc = mAddress;
		return this;
	}

	public String getPointID() {
		return mLocationID;
	}

	public HostPointInfo setLocationID(String id) {
		this.mLocationID = id;
		return this;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public HostPointInfo setAvatarUrl(String mAvatarUrl) {
		this.mAvatarUrl = mAvatarUrl;
		return this;
	}

	public double getRate() {
		return mRate;
	}

	public HostPointInfo setRate(double mRate) {
		this.mRate = mRate;
		return this;
	}
	
	public long getSex() {
		return mSex;
	}
	public HostPointInfo setSex(long mSex) {
		this.mSex = mSex;
		return this;
	}

	/**
	 * Builds a new instance through the setters instead of super.clone, copying every field;
	 * String fields share their references, which is harmless because strings are immutable.
	 */
	public HostPointInfo clone() {
		return new HostPointInfo().setLatitude(mLatitude)
				.setLongitude(mLongitude)
				.setNickname(mNickname).setUsername(mUsername).setUserObjectId(mUserObjectId)
				.setLocDesc(mLocDesc).setLocationID(mLocationID)
				.setAvatarUrl(mAvatarUrl).setRate(mRate).setSex(mSex);
	}

	@SuppressWarnings("unchecked")
	public static JSONObject toJSONObject(HostPointInfo info) {
		JSONObject jobj = new JSONObject();
		// Latitude, longitude and rate are written as strings and sex as a number, and
		// fromJSONObject reads them back with those same types.
		jobj.put("latitude", Double.toString(info.mLatitude));
		jobj.put("longitude", Double.toString(info.mLongitude));
		jobj.put("nickname", info.mNickname);
		jobj.put("username", info.mUsername);
		jobj.put("locDesc", info.mLocDesc);
		jobj.put("locationID", info.mLocationID);
		jobj.put("avatarUrl", info.mAvatarUrl);
		jobj.put("rate", Double.toString(info.mRate));
		jobj.put("sex", info.mSex);
		return jobj;
	}

	/**
	 * Latitude, longitude and rate must be present as strings, or Double.valueOf throws; a missing
	 * sex defaults to 0 (SEX_MALE), and a present one must be a Long, which is how json-simple
	 * parses integers.
	 */
	public static HostPointInfo fromJSONObject(JSONObject obj) {
		HostPointInfo info = new HostPointInfo();
		Object sexobj=obj.get("sex");
		info = info.setLatitude(Double.valueOf((String) obj.get("latitude")))
				.setLongitude(Double.valueOf((String) obj.get("longitude")))
				.setNickname((String) obj.get("nickname"))
				.setUsername((String) obj.get("username"))
				.setUserObjectId((String) obj.get("objectId"))
				.setLocDesc((String) obj.get("locDesc"))
				.setLocationID((String) obj.get("locationID"))
				.setAvatarUrl((String) obj.get("avatarUrl"))
				.setRate(Double.valueOf((String) obj.get("rate")))
				.setSex(sexobj!=null?(Long)sexobj:0);
		return info;
	}

	/**
	 * A null array gives an empty list; each element must be a JSONObject or the cast throws.
	 */
	public static List<HostPointInfo> fromJSONArray(JSONArray arr) {
		List<HostPointInfo> list = new ArrayList<HostPointInfo>();
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				list.add(fromJSONObject((JSONObject) arr.get(i)));
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public static JSONArray toJSONArray(List<HostPointInfo> list) {
		JSONArray arr = new JSONArray();
		if (list != null) {
			for (HostPointInfo info : list) {
				arr.add(toJSONObject(info));
			}
		}
		return arr;
	}

	/**
	 * Usernames take priority: if both are non-empty they decide; if both are empty the titles are
	 * compared; if only one is empty the result is false. For example, "ann" vs "" gives false,
	 * and "" with title "Bo" vs "" with title "Bo" gives true. A null title in the both-empty case
	 * throws.
	 */
	public static boolean isEqual(HostPointInfo pt1, HostPointInfo pt2) {
		boolean b = false;
		if (!TextUtils.isEmpty(pt2.getUsername())
				&& !TextUtils.isEmpty(pt1.getUsername())) {
			b = pt2.getUsername().equals(pt1.getUsername());
		} else if (TextUtils.isEmpty(pt2.getUsername()) == TextUtils
				.isEmpty(pt1.getUsername()))
			b = pt2.getTitle().equals(pt1.getTitle());
		return b;
	}
	
	/**
	 * Each Location's provider name is the title, or the username when the title is empty; the
	 * list must not be null.
	 */
	public static List<Location> toLocationList(List<HostPointInfo> list){
		int nCount=list.size();
		List<Location> locList=new ArrayList<Location>(nCount);
		for(int i=0;i<nCount;i++){
			HostPointInfo hpt=list.get(i);
			String key=TextUtils.isEmpty(hpt.getTitle())?hpt.getUsername():hpt.getTitle();
			Location newLocation = new Location(key);
			newLocation.setExtras(new Bundle());
			// Stores the point itself under "hostPointInfo", the key getHostPointInfo reads it
			// back from.
			newLocation.getExtras().putSerializable("hostPointInfo", hpt);
			newLocation.setLatitude(hpt.getLatitude());
			newLocation.setLongitude(hpt.getLongitude());		
			locList.add(newLocation);
		}
		return locList;
	}
	
	/**
	 * Returns null for a Location whose extras lack the "hostPointInfo" key; a Location with no
	 * extras Bundle fails here.
	 */
	public static HostPointInfo getHostPointInfo(Location location){	
		return (HostPointInfo) location.getExtras().getSerializable("hostPointInfo");
	}
	
	

}

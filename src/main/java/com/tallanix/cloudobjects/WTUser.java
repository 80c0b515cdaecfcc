/*
 * Stores a traveller's profile as named keys on the AVUser cloud record, with each setter writing
 * one key through put and the matching getter reading it back. The setters for nickname,
 * coordinates, location description, avatar, accept-guests and sex also set the updateAMap key to
 * true; the setters for the other fields leave it as it is. Static constants and a resource lookup
 * turn stored numbers into labels, and the avatar helpers build URLs from the stored file.
 */
package com.tallanix.cloudobjects;

import android.content.Context;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.tallanix.R;

import java.io.Serializable;
import java.util.Date;

public class WTUser extends AVUser implements Serializable{

	public void setNickname(String nickname) {
		put("nickname", nickname);
		// Raises the updateAMap flag in the same pending change as the nickname, so both are saved
		// together.
		setUpdateAMap(true);
	}

	public String getNickname() {
		return getString("nickname");
	}

	public void setLatitude(double latitude) {
		put("latitude", latitude);
		setUpdateAMap(true);
	}

	public double getLatitude() {
		return getDouble("latitude");
	}

	public void setCityCode(String cityCode) {
		put("cityCode", cityCode);
	}

	public String getCityCode() {
		return getString("cityCode");
	}

	public void setLongitude(double longitude) {
		put("longitude", longitude);
		setUpdateAMap(true);
	}

	public double getLongitude() {
		return getDouble("longitude");
	}

	public void setLocationDescription(String locDesc) {
		put("locDesc", locDesc);
		setUpdateAMap(true);
	}
	
	
	public void setHostRemark(String hostRemark) {
		put("hostRemark", hostRemark);
	}
	
	public String getHostRemark(){
		return getString("hostRemark");
	}
	

	public String getLocationDescription() {
		return getString("locDesc");
	}

	public void setAvatarFile(AVFile avatar) {
		put("avatarFile", avatar);
		setUpdateAMap(true);
	}

	public AVFile getAvatarFile() {
		return getAVFile("avatarFile");
	}

	public void setIntroduction(String introduction) {
		put("introduction", introduction);
	}

	public String getIntroduction() {
		return getString("introduction");
	}

	public void setAcceptGuests(boolean acceptOrDecline) {
		put("acceptGuests", acceptOrDecline);
		setUpdateAMap(true);
	}

	public boolean getAcceptGuests() {
		return getBoolean("acceptGuests");
	}

	public void setWarmShower(boolean offerOrNot) {
		put("warmShower", offerOrNot);
	}

	public boolean getWarmShower() {
		return getBoolean("warmShower");
	}

	public void setLaundary(boolean offerOrNot) {
		put("laundary", offerOrNot);
	}

	public boolean getLaundary() {
		return getBoolean("laundary");
	}

	public void setCouch(boolean offerOrNot) {
		put("couch", offerOrNot);
	}

	public boolean getCouch() {
		return getBoolean("couch");
	}

	public void setWeChat(String code) {
		put("weChat", code);
	}

	public String getWeChat() {
		return getString("weChat");
	}
	
	/**
	 * These are the only values this class names for the int stored under "sex"; getSex returns
	 * the raw int.
	 */
	public static final int SEX_MALE = 0;
	public static final int SEX_FEMALE = 1;
	
	public void setSex(int SEX) {
		put("sex", SEX);
		setUpdateAMap(true);
	}

	public int getSex() {
		return getInt("sex");
	}

	/**
	 * Stores a bare year number, not a full date.
	 */
	public void setBirth(int year) {
		put("birth", year);
	}

	public int getBirth() {
		return getInt("birth");
	}

	public void setMaxGuests(int maxGuests) {
		put("maxGuests", maxGuests);
	}

	public int getMaxGuests() {
		return getInt("maxGuests");
	}

	/**
	 * Treats the two resource arrays as parallel: the number is turned into its decimal text and
	 * matched against the values, and the label at the same index is returned. For example, 3
	 * becomes "3"; if that sits at index 2, entries[2] is returned. With no match the result is
	 * "", and the labels array must be at least as long as the values array.
	 */
	public static String maxGuestValueToEntry(int maxGuestValue, Context context) {
		String[] entries = context.getResources().getStringArray(
				R.array.max_guests_entries);
		String[] entryValues = context.getResources().getStringArray(
				R.array.max_guests_entry_values);
		String maxGuestEntry = "";
		for (int i = 0; i < entryValues.length; i++) {
			if (Integer.toString(maxGuestValue).equals(entryValues[i])) {
				maxGuestEntry = entries[i];
				break;
			}
		}
		return maxGuestEntry;
	}

	/**
	 * Takes a boxed Boolean, unlike the other offer setters, so a null can reach put here.
	 */
	public void setBeds(Boolean offerOrNot) {
		put("beds", offerOrNot);
	}

	public boolean getBeds() {
		return getBoolean("beds");
	}

	public void setCamping(boolean offerOrNot) {
		put("camping", offerOrNot);
	}

	public boolean getCamping() {
		return getBoolean("camping");
	}

	public void setStorage(boolean offerOrNot) {
		put("storage", offerOrNot);
	}

	public boolean getStorage() {
		return getBoolean("storage");
	}

	public void setInstallationId(String installationId) {
		put("installationId", installationId);
	}

	public String getInstallationId() {
		return getString("installationId");
	}
	
	/**
	 * Private, so the flag changes only through the setters above that call it.
	 */
	private void setUpdateAMap(boolean updateAMap) {
		put("updateAMap", updateAMap);
	}
	
	/**
	 * Gives epoch milliseconds, or 0 when no date is stored, so callers can compare times without
	 * a null check.
	 */
	public long getLastLogin() {
		Date lastLogin = getDate("lastLogin");
		return lastLogin != null? lastLogin.getTime() : 0;
	}
	
	/**
	 * Wraps the milliseconds in a Date, so getLastLogin returns the same number.
	 */
	public void setLastLogin(long time) {
		put("lastLogin", new Date(time));
	}
	
	public void setDisplayPhoneNum(boolean displayOrNot){
		put("displayPhoneNum", displayOrNot);
	}
	
	public boolean getDisplayPhoneNum(){
		return getBoolean("displayPhoneNum");
	}
	
	/**
	 * Read-only here: this class has no setter for this key.
	 */
	public int getIdentityVerificationStatus(){
		return getInt("identityVerificationStatus");
	}
	
	public String getAvatarUrl(){
		// Asks for a 100 by 100 thumbnail URL and returns "" when no avatar file is stored, so the
		// result is never null.
		return getAvatarFile() != null ? getAvatarFile().getThumbnailUrl(true, 100, 100) : "";
	}
	
	public String getAvatarFullSizeUrl(){
		return getAvatarFile() != null ? getAvatarFile().getUrl() : "";
	}

}

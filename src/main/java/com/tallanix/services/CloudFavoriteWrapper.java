/*
 * Adds or removes a favorite host point. When a user is given and the local favorites are marked
 * synchronized, it calls a cloud function first and then updates LocalFavoriteData; otherwise it
 * changes only the local copy.
 */
package com.tallanix.services;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.tallanix.basictypes.HostPointInfo;

import java.util.HashMap;
import java.util.Map;

public class CloudFavoriteWrapper {
	public static void addFavorite(AVUser user, HostPointInfo hostPointInfo) throws AVException {
		
		if (user != null && LocalFavoriteData.getInstance().isSynchronized()) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", user.getUsername());
			params.put("favoredUsername", hostPointInfo.getUsername());
			// callFunction blocks and throws AVException on failure, so a failed cloud call
			// propagates before the local add runs and leaves local data untouched.
			AVCloud.callFunction("addFavorites", params);
			LocalFavoriteData.getInstance().add(hostPointInfo);
		} else {
			LocalFavoriteData.getInstance().add(hostPointInfo);
		}
	}
	
	public static void removeFavorite(AVUser user, HostPointInfo hostPointInfo) throws AVException {
		
		if (user != null && LocalFavoriteData.getInstance().isSynchronized()) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", user.getUsername());
			params.put("favoredUsername", hostPointInfo.getUsername());
			// Same ordering as addFavorite: a failed cloud call skips the local removal.
			AVCloud.callFunction("removeFavorites", params);
			LocalFavoriteData.getInstance().remove(hostPointInfo);
		} else {
			LocalFavoriteData.getInstance().remove(hostPointInfo);
		}
	}
}

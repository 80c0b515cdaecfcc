/*
 * Plain serializable record of one album post: poster details, content, like and comment counts,
 * and an image URL array sized to the image count but never below three slots.
 */
package com.tallanix.services;

import java.io.Serializable;

public class AlbumData implements Serializable {
	public String mNickName;
	public String mStatusObjId;
	public int mSex;
	public String mDateTime;
	public String mLocation;
	public String[] mImgUrl;
	public boolean isLiked;
	public long mLikeCount;
	public String mAvatarUrl;
	public String mContent;
	public long mContentCount;
	public String mUsername;
	public String mCommentsObjId;
	
	public AlbumData(int mImgCount) {
		if(mImgCount < 3)
			mImgUrl = new String[3];			//at least 3
		else
			mImgUrl = new String[mImgCount];
	}
	
	public boolean SetData() {
		return true;
	}
}

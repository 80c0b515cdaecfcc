/*
 * One comment shown under a status: its author, text, date, and whether it replies to the user
 * named in mNickname.
 */
package com.tallanix.statusactivity;

import com.tallanix.cloudobjects.WTUser;

public class CommentRow  {
	public WTUser mUser;
	public String mText;
	public String mDate;
	public Boolean mIsReply;
	public String mNickname;

	public CommentRow(){}

	public CommentRow(Boolean isReply,String text) {
		mIsReply = isReply;
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public Boolean getmIsReply() {
		return mIsReply;
	}
}

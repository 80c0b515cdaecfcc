/*
 * Public-field holder for a message's nickname, object id, text and reply flag.
 */
package com.tallanix.discoveractivity;

public class MessageEvent {


	public String mNickname;
	public String mObjId;
	public String message;

	public boolean mIsReply;

}

/*
 * Cloud object for one status comment, stored under class name StatusCommentItem, with fields set
 * by key.
 */
package com.tallanix.statusactivity;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;

@AVClassName("StatusCommentItem")
public class StatusCommentItem extends AVObject {
	public String text;
	public AVUser source;
	public String parentStatusId;
}

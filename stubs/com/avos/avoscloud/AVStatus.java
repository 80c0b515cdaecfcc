// Stand-in for the cloud SDK's AVStatus: a post in the backend's _Status class, sent by the current user.
package com.avos.avoscloud;

import java.util.Map;

public class AVStatus extends AVObject {
	public AVStatus() {
		super("_Status");
	}

	public static AVStatus createStatusWithData(Map<String, Object> data) {
		AVStatus status = new AVStatus();
		for (Map.Entry<String, Object> e : data.entrySet())
			status.put(e.getKey(), e.getValue());
		return status;
	}

	/** The users whose inboxes get the status; every status here goes to its inbox type's timeline, which is what is read. */
	public void setQuery(AVQuery<?> query) {
	}

	public void setInboxType(String type) {
		put("inboxType", type);
	}

	public void sendInBackgroundWithBlock(SaveCallback callback) {
		AVOSCloud.inBackground(() -> {
			if (AVUser.getCurrentUser() == null)
				throw new AVException(AVException.SESSION_MISSING, "not logged in");
			put("source", AVUser.getCurrentUser());
			save();
			return null;
		}, (r, e) -> callback.done(e));
	}

	/** The statuses owner has sent. */
	public static AVStatusQuery statusQuery(AVUser owner) throws AVException {
		if (owner == null || owner.getObjectId() == null)
			throw new AVException(AVException.USER_DOESNOT_EXIST, "no owner");
		AVStatusQuery query = new AVStatusQuery();
		query.whereEqualTo("source", owner).include("source");
		return query;
	}

	/** Deletes one of the current user's statuses. */
	public static void deleteStatusWithIDInBackgroud(String statusId, DeleteCallback callback) {
		AVOSCloud.inBackground(() -> {
			AVStatus status = new AVStatus();
			status.objectId = statusId;
			status.fetch();
			AVUser user = AVUser.getCurrentUser();
			if (user == null || !user.getObjectId().equals(((AVObject) status.get("source")).getObjectId()))
				throw new AVException(AVException.OPERATION_FORBIDDEN, "not the sender");
			status.delete();
			return null;
		}, (r, e) -> callback.done(e));
	}

	public AVUser getSource() {
		return getAVUser("source");
	}

	public long getMessageId() {
		return getLong("messageId");
	}
}

// Stand-in for the cloud SDK's AVStatusQuery: a query over _Status with paging by message id.
package com.avos.avoscloud;

public class AVStatusQuery extends AVQuery<AVStatus> {
	long sinceId;

	AVStatusQuery() {
		super("_Status");
	}

	public long getSinceId() {
		return sinceId;
	}

	/** Only statuses newer than sinceId (0: all). */
	public void setSinceId(long sinceId) {
		this.sinceId = sinceId;
	}
}

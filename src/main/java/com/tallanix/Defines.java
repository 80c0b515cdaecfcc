/*
 * Shared constants grouped into nested static classes: notification ids, activity request and
 * result codes, request status values, chat event source codes, ID verification states and the two
 * comment type selectors. It holds no state and has no methods.
 */
package com.tallanix;

public class Defines {
	public static class NotificationId {
		public static final int NEW_MESSAGE = 10086;
		public static final int LOGOUT = 10087;
	}
	public static class ActivityResult {
		public static final int START_NEARBY_ACTIVITY = 2;
	}
	public static class IntentRequestCode{
		/**
		 * These two members are string keys, not integer codes, although they sit with the request
		 * codes.
		 */
		public static final String POLICY_ACTIVITY = "privacy_policy";
		public static final String AREEMENT_ACTIVITY = "registration_agreement";
		/**
		 * Integer.MAX_VALUE/2 is 1073741823, far above the 200 to 217 block used by the other
		 * codes.
		 */
		public static final int INTENT_PERFERENCE_FIRST = Integer.MAX_VALUE/2;
		public static final int LOGIN_FROM_MINE_ACTIVITY = 200;
		public static final int LOGIN_FROM_MESSAGE_ACTIVITY = 201;
		public static final int SEARCH_ACTIVITY = 202;
		public static final int NEARBY_ACTIVITY = 203;
		public static final int FAVOR_ACTIVITY = 204;
		public static final int PROFILE_ACTIVITY = 205;
		public static final int REGISTER_ACTIVITY = 206;
		public static final int PICK_IMAGE = 207;
		public static final int CAPTURE_IMAGE= 208;
		public static final int RATING_ACTIVITY= 209;
		public static final int LOGIN_ACTIVITY= 210;
		/**
		 * The report request code and result code share the request-code numbering, 211 and 212.
		 */
		public static final int REQUEST_CODE_REPORT = 211;
		public static final int RESULT_CODE_REPORT = 212;
		public static final int IDVERIFY_PICKIMG_ACTIVITY = 213;
		public static final int POSTSTATUS_ACTIVITY = 214; 
		public static final int STATUS_ACTIVITY = 215;	
		public static final int LOGIN_FROM_DISCOVER_ACTIVITY = 216; 
		public static final int IDVERIFY_CAMERA_ACTIVITY = 217; 
	}
	
	public static class ReqStatus{
		/**
		 * Status values are long, with -1 for a sent request, 0 for accepted and 1 for rejected.
		 */
		public static final long REQ_STATUS_MSG_SENT = -1;
		public static final long REQ_STATUS_ACCEPTED = 0;
		public static final long REQ_STATUS_REJECTED = 1;		
	}	
	
	public static class ChatMsgEventType{
		public static final int CLASS_MAP_ACTIVITY = 0;
		public static final int CLASS_OTHER_ACTIVITY = 1;
		public static final int CLASS_SENDREQUEST_ACTIVITY = 2;
		public static final int CLASS_RECENTCHATFRAGMENT = 3;
		public static final int CLASS_CITYUSER_ACTIVITY = 4;
	}
	
	public static class IdVerifyStatus{
		public static final int ID_VERIFIED = 0;
		public static final int ID_VERIFING = 1;
		public static final int ID_UNVERIFY = 2;
	}
	
	public static class GetVisitsType{
		/**
		 * The visit query types start at 1, while SetCommentType starts at 0. So host is 1 in
		 * both, but guest is 2 here and 0 there, and the two sets can't be swapped.
		 */
		public static final int GET_HISTORY_COMMENTS_TYPE_HOST = 1;
		public static final int GET_HISTORY_COMMENTS_TYPE_GUEST = 2;
	}
	
	public static class SetCommentType{
		public static final int SET_GUEST_COMMENTS = 0;
		public static final int SET_HOST_COMMENTS = 1;
	}
}

/*
 * Plain data holder: the nested ItemData groups one visit's guest and host identities, avatars,
 * start time, two ratings and two comments as public mutable fields.
 */
package com.tallanix.basictypes;

import java.util.Date;

public class HistoryComment {
	
	public static final class ItemData {
		public String visitID;
		public String guestUsername;
		public String guestNickname;
		public String hostUsername;
		public String hostNickname;
		public String guestAvatarUrl;
		public String hostAvatarUrl;	
		
		public Date startedAt;
		
		public double guestRating;
		public double hostRating;
		
		public String hostComment;
		public String guestComment;
		
		
	}
	
	
}

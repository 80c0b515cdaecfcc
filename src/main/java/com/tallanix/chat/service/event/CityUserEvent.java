/*
 * Event object that carries a list of AVUser records in a public field.
 */
package com.tallanix.chat.service.event;

import com.avos.avoscloud.AVUser;

import java.util.List;

public class CityUserEvent {
	
	public CityUserEvent(List<AVUser> avUsers){
		this.avUsers = avUsers;
	}
	
	public List<AVUser> avUsers;

}

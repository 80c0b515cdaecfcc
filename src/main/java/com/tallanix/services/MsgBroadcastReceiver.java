/*
 * Handles push broadcasts for the app's message action: it parses the JSON payload and raises a
 * system notification. For new-message pushes it then raises and persists MessageData's unread
 * count and posts a NewMsgEvent; for logout pushes it posts a LogoutEvent and signs the current
 * user out. An exception from a missing extra, bad JSON or a missing tag is caught and printed.
 */
package com.tallanix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVUser;
import com.tallanix.events.WTEvents;

import de.greenrobot.event.EventBus;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MsgBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
    	    if(intent.getAction().equals("com.msgbroadcastreceiver.action") ){
    	        // The payload under this extra is JSON with alert (the notification text),
    	        // username and tag keys.
    	        String json = intent.getExtras().getString("com.avos.avoscloud.Data");
    	        
    	        JSONParser parser = new JSONParser();
    	        JSONObject jobj = (JSONObject)parser.parse(json);

    	        String strMsg = (String)jobj.get("alert");
    	        String strUser = (String)jobj.get("username");
    	        
    	        // msgreceiver and msgcomment take the same path; any other tag is ignored.
    	        if (jobj.get("tag").equals("msgreceiver")) {
    	        	
    	        	handleNewMessage(strMsg);
    	        	
    	        } else if (jobj.get("tag").equals("logout")) {

    	        	handleLogout(strMsg, strUser);

    	        } else if (jobj.get("tag").equals("msgcomment")) {
    	        	handleNewMessage(strMsg);

    	        }
    	    }
    	}
    	catch(Exception e){
    	    e.printStackTrace();
    	}
	}
	private void handleNewMessage(String strMsg) {
	    WTNotificationManager.make(AVOSCloud.applicationContext, WTNotificationManager.TYPE_NEW_MESSAGE, strMsg);
	    
	    AVUser currentUser = AVUser.getCurrentUser();
	    if (currentUser != null) {
	    	String username = currentUser.getUsername();

	    	// The order matters: initialize supplies the context load needs, load reads the saved
	    	// count before it is raised, and save writes it because the increase marked the data
	    	// modified.
	    	MessageData.getInstance().initialize(AVOSCloud.applicationContext);
	    	MessageData.getInstance().load(username);
	    	MessageData.getInstance().increaseNewMessagesCount(1);
	    	MessageData.getInstance().save(username);
	    	
		    WTEvents.NewMsgEvent evt = new WTEvents.NewMsgEvent(MessageData.getInstance().getNewMessageCount());
	    	EventBus.getDefault().post(evt);
	    }
	}
	private void handleLogout(String strMsg, String strUser) {
		WTNotificationManager.make(AVOSCloud.applicationContext, WTNotificationManager.TYPE_LOGOUT, strMsg);
		
	    AVUser currentUser = AVUser.getCurrentUser();
	    // An empty username in the push applies to any signed-in user; otherwise only the named
	    // user is signed out.
	    if (currentUser != null && (TextUtils.isEmpty(strUser) || strUser.equals(currentUser.getUsername()))) {
		    // The event is posted before logOut, while the current username can still be read;
		    // MessageData clears its list when it receives this event.
		    WTEvents.LogoutEvent evt = new WTEvents.LogoutEvent()
									.setUsername(AVUser.getCurrentUser().getUsername());
	    	EventBus.getDefault().post(evt);
		    
		    AVUser.logOut();
	    }

	}
}

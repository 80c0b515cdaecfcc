package com.tallanix.services;

import android.content.Context;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVOSCloud;

/**
 * Encapsulation of Cloud service from AVOS
 */
public class AVService {
	//Singleton
	private static AVService mInstance = null;
    private AVService() {}
    /**
     * Lazily creates the single shared instance on the first call.
     */
    public static AVService getInstance() {
    	if (mInstance == null) {
    		mInstance = new AVService();
    	}
    	return mInstance;
    }

    
    //Initialize the cloud service
    public void initialize(Context context) {
    	// !!!Replace with your own AppId/AppKey Here
        AVOSCloud.initialize(context, "YOUR_APP_ID", "YOUR_APP_KEY");

        AVAnalytics.enableCrashReport(context, true);
        AVCloud.setProductionMode(false);
    }
}

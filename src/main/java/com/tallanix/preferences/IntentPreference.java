package com.tallanix.preferences;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * @abstract 可以接受Intent的Preference
 * 
 */
public abstract class IntentPreference extends Preference {
	/**
	 * Request code for the activity this preference starts; it is 0 until set.
	 */
	private int mRequestCode;

	public IntentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setRequestCode(int requestCode) {
		mRequestCode = requestCode;
	}
	
	public final int getRequestCode() {
		return mRequestCode;
	}

	/**
	 * Subclasses handle returned data here. The owner has already matched getRequestCode() and
	 * passes the result code.
	 */
	public abstract void onActivityResult(int resultCode, Intent data);
}

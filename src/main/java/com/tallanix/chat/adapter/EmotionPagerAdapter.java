/*
 * Pager adapter that hands its list of views to BasePagerAdapter unchanged and adds no behavior of
 * its own.
 */
package com.tallanix.chat.adapter;

import android.view.View;

import java.util.List;

public class EmotionPagerAdapter extends BasePagerAdapter{

	public EmotionPagerAdapter(List<View> views) {
		super(views);
	}

}

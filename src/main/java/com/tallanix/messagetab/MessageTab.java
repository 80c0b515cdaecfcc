/*
 * Shows two swipeable pages of list fragments: recent chats at position 0 and the stay records at
 * position 1. Each page has an action-bar tab, and the tabs and pager are kept in step because one
 * position index serves both. The activity registers with the default EventBus in onCreate and
 * unregisters in onDestroy. It closes itself on a logout event and asks MessageActivity to save in
 * the background each time it stops.
 */
package com.tallanix.messagetab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.tallanix.R;
import com.tallanix.events.WTEvents;
import com.tallanix.messageactivity.MessageActivity;

import de.greenrobot.event.EventBus;

/**
 * 消息页: 两个标签, 最近聊天 (RecentChatFragment) 和借宿记录 (SofaRecordFragment)
 */
public class MessageTab extends SherlockFragmentActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_tab_layout);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// The pager's positions must match the order of the tabs added below, so getItem(0) and
		// the first tab are both recent chats. Adding a page means changing getCount, this branch
		// and the tabs together.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new RecentChatFragment() : new SofaRecordFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		mViewPager.setOnPageChangeListener(this);

		ActionBar actionBar = getSupportActionBar();
		// The home arrow is handled in onOptionsItemSelected, where it finishes the activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.card_tab_recent_chat).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.card_tab_sofa_record).setTabListener(this));
		// Registration comes after the views and tabs exist, and onDestroy undoes it, so a logout
		// event can only reach a fully built screen.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 注销后关闭 (同 MessageActivity)
	 */
	public void onEvent(WTEvents.LogoutEvent event) {
		finish();
	}

	@Override
	protected void onStop() {
		// 借宿记录的删除和已读状态只在这里保存 (同 MessageActivity)
		MessageActivity.saveInBackground();
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab index and page index are the same number, so selecting the second tab shows page 1.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageSelected(int position) {
		// Swiping moves the tab highlight the other way, keeping both views on the same position.
		getSupportActionBar().setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

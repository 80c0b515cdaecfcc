/*
 * Lists the users of one city, given by the "cityname" and "citycode" intent extras, and opens the
 * map on a tapped user. onCreate shows a progress dialog, registers with EventBus and starts
 * GetCityUser; the users come back through onEvent(CityUserEvent), which fills the adapter and
 * dismisses the dialog. A tap builds a HostPointInfo on a background thread and posts it to
 * handler, which starts MapActivity. The EventBus registration made in onCreate is removed in
 * onDestroy.
 */
package com.tallanix.mapsearch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.chat.service.event.CityUserEvent;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.utils.ChatEvent;
import com.tallanix.utils.CloudUtils;
import com.tallanix.utils.GetCityUser;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CityUserActivity extends SherlockActivity  {

	private ProgressDialog mProgressDialog;
	private List<AVUser> mAvUsers;
	private RelativeLayout mRelativeLayout;
	private String mCityCode;
	private ListView mListView; 
	private CityUserAdapt cityUserAdapt;
	private String mCityName;
	private List<ArrayList> lists=new ArrayList<ArrayList>();
	/**
	 * Created with the no-argument constructor on the thread that builds the activity, so
	 * handleMessage runs on the main looper and can start activities; only what 0 is handled.
	 */
	private Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0)
			{
				// MapActivity receives the user under "hostPointInfo", plus "classname" naming
				// this activity.
				HostPointInfo hostPointInfo=(HostPointInfo) msg.getData().getSerializable("hostpointinfo");
				Intent intent=new Intent(CityUserActivity.this, MapActivity.class);
				intent.putExtra("hostPointInfo", hostPointInfo);
				intent.putExtra("classname", "CityUserActivity");
				startActivity(intent);
			}
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchuser);
		mRelativeLayout=(RelativeLayout) findViewById(R.id.searchuser_empty);
		mProgressDialog=new ProgressDialog(this);
		mProgressDialog.show();
		// Registration comes before the fetch starts, so a result posted during fetchUserInfo is
		// not missed.
		EventBus.getDefault().register(this);
		mCityName=getIntent().getStringExtra("cityname");
		getSupportActionBar().setTitle(mCityName);
		mCityCode=getIntent().getStringExtra("citycode");
		GetCityUser getCityUser =new GetCityUser(mCityCode,this);
		getCityUser.fetchUserInfo();
        mListView=(ListView) findViewById(R.id.searchuser_listview);
        cityUserAdapt=new CityUserAdapt(this,R.layout.searchuser_item);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
       {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		final WTUser wtUser=(WTUser) parent.getAdapter().getItem(position);
		// getHostpointinfo calls CloudUtils.getGuestRating, so the work runs off the main thread
		// and the result goes back through handler as what 0 under the key "hostpointinfo".
		new Thread()
		{
			@Override
			public void run() {
				super.run();
				HostPointInfo hpinfo=getHostpointinfo(wtUser);
				Message m = new Message();
				Bundle bundle=new Bundle();
				bundle.putSerializable("hostpointinfo", hpinfo);
				m.setData(bundle);
	            m.what=0;
	            handler.sendMessage(m);
			}
			
		}.start();
		}
       	
       });
		
	}
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	public void onEvent(CityUserEvent cityUserEvent)
	{
	mAvUsers=cityUserEvent.avUsers;
		
	
		// With no users the adapter is set empty and the searchuser_empty layout stays visible;
		// otherwise each AVUser is cast to WTUser and added, and the empty layout is hidden.
		if(mAvUsers.size()==0)
		{
			mListView.setAdapter(cityUserAdapt);
			mProgressDialog.dismiss();
		}else 
		{
			for(int i=0;i<mAvUsers.size();i++)
			{
				AVUser avUser=mAvUsers.get(i);
				WTUser wtUser=AVUser.cast(avUser, WTUser.class);
				cityUserAdapt.add(wtUser);
			}
			mRelativeLayout.setVisibility(View.GONE);
			mListView.setAdapter(cityUserAdapt);
			mProgressDialog.dismiss();
		}
		
	}
	
	//根据WTUser来提取HostPointInfo数据
		private HostPointInfo getHostpointinfo(WTUser wtUser)
		{
			HostPointInfo hpInfo = new HostPointInfo();
			hpInfo.setAvatarUrl(wtUser.getAvatarUrl()); //设置头像url
			hpInfo.setLatitude(wtUser.getLatitude()); //设置用户所在维度
			hpInfo.setLocationID(wtUser.getInstallationId()); //设置地理位置id, 安装设备id
			hpInfo.setLocDesc(wtUser.getLocationDescription()); //设置地理位置名称
			hpInfo.setLongitude(wtUser.getLongitude()); //设置所在经度
			hpInfo.setNickname(wtUser.getNickname()); //设置用户昵称
			hpInfo.setSex(wtUser.getSex());
			hpInfo.setUsername(wtUser.getUsername()); //设置用户名
			hpInfo.setUserObjectId(wtUser.getObjectId()); //设置用户说在云端的对象id
			
			/**
			 * 设置平均评价
			 */
			double rate = 0.0;
			// If the rating lookup throws AVException, rate stays 0.0 and the info is still
			// returned.
			try {
				rate = CloudUtils.getGuestRating(wtUser.getUsername());
			} catch (AVException e) {
				e.printStackTrace();
			}
			
			hpInfo.setRate(rate);
			
			return hpInfo;	
		}
		public void onEvent(ChatEvent event)
		{
			
			// Only chat events tagged CLASS_CITYUSER_ACTIVITY are kept, and their lists accumulate
			// for the life of the activity.
			if(event.getClasseTyepe()==Defines.ChatMsgEventType.CLASS_CITYUSER_ACTIVITY )
			{
				lists.add(event.getArrayList());
			}
		}
	
	
}

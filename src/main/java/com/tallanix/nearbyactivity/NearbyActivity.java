/*
 * Shows nearby host points in a list once the device location is known. onCreate registers with
 * EventBus, loads the history, starts a GetLocation and keeps a progress dialog up. The
 * LocationEvent delivered to onEvent builds the adapter and starts a cloud search around that
 * position, and the search pages arrive through onCloudSearched. Tapping an item records it in the
 * history and opens MapActivity, while a long press goes to CommonHostPointLongClickListener.
 * Favorites are loaded in onStart and saved together with the history in onPause, each on a
 * background task.
 */
package com.tallanix.nearbyactivity;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.avos.avoscloud.AVAnalytics;
import com.tallanix.HostPointAdapter;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.discoveractivity.GetLocation;
import com.tallanix.discoveractivity.LocationEvent;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.services.CloudSearchWrapper;
import com.tallanix.services.HostPointHistoryData;
import com.tallanix.services.LocalFavoriteData;

import de.greenrobot.event.EventBus;

public class NearbyActivity extends SherlockListActivity implements
		CloudSearchWrapper.CloudSearchListener {

	private ProgressDialog mProgressDialog;
	private HostPointAdapter mHostPointAdapter;
	private Location mMyLocation;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearby_layout);
		//注册事件
		EventBus.getDefault().register(this);
		HostPointHistoryData.getInstance().load();
		new GetLocation(this);

		// Writes the history back on a background task; the load above runs on the UI thread
		// before this task starts.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				HostPointHistoryData.getInstance().save();
				return null;
			}
		}.execute();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The dialog stays up until the last page of search results arrives, and onCloudSearched
		// treats it as the flag for whether results are still wanted.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//解除注册
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Called through EventBus. Every location event replaces the adapter and starts a new search,
	 * so the list reflects the latest position received.
	 */
	public void onEvent(LocationEvent  locationEvent) {
		AMapLocation  mAMapLocation = locationEvent.getmAMplocation();

		mHostPointAdapter = new HostPointAdapter(this);
		mHostPointAdapter.setMyLocation(mAMapLocation);
		setListAdapter(mHostPointAdapter);

		// Results come back to onCloudSearched because this activity registers itself as the
		// listener. The adapter already exists by then, since it is created above.
		CloudSearchWrapper cloudSearchWrapper = new CloudSearchWrapper(this);
		cloudSearchWrapper.setCloudSearchListener(this);
		cloudSearchWrapper.search("", mAMapLocation.getLatitude(),
				mAMapLocation.getLongitude(), 10000);

		getListView().setOnItemLongClickListener(
				new CommonHostPointLongClickListener(this, mHostPointAdapter));
	}

	@Override
	protected void onStart() {
		super.onStart();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				LocalFavoriteData.getInstance().load();
				return null;
			}
		}.execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
		// Both stores are saved each time the activity leaves the foreground.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				HostPointHistoryData.getInstance().save();
				LocalFavoriteData.getInstance().save();
				return null;
			}
		}.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return true;
	}

	@Override
	public void onCloudSearched(CloudSearchWrapper.CloudSearchResult result) {
		// Once the dialog is gone, further callbacks are ignored. For a three-page result, the
		// first two pages are appended with the dialog still open, and the third is appended after
		// dismissing it.
		if (mProgressDialog.isShowing()) {
			if (!result.moreResults) {
				mProgressDialog.dismiss();
			}
			mHostPointAdapter.addData(HostPointInfo.toLocationList(result.data));
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Location location = (Location) l.getItemAtPosition(position);
		HostPointInfo info = HostPointInfo.getHostPointInfo(location);
		HostPointHistoryData.getInstance().onHostPointClick(info);
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra("hostPointInfo", info);
		intent.putExtra("classname", "NearbyActivity");
		startActivity(intent);
		// Finishing here removes the list from the back stack, so leaving the map does not return
		// to it.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

}

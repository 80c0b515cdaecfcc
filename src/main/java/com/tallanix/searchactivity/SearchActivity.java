/*
 * Searches host points by text within map bounds given by the caller, and shows previously chosen
 * points while the box is empty. Each edit reschedules a one-second delayed run on the decor view,
 * and run starts a CloudSearchWrapper search. The wrapper delivers batches to onCloudSearched,
 * which appends them only while mSearchInProgress is set. Picking a row records it in history and
 * returns it under "hostPointInfo" with RESULT_OK. Favorites and history are loaded and saved on
 * background tasks during start, resume and pause.
 */
package com.tallanix.searchactivity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps2d.model.LatLngBounds;
import com.avos.avoscloud.AVAnalytics;
import com.tallanix.Defines;
import com.tallanix.HostPointAdapter;
import com.tallanix.R;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.nearbyactivity.CommonHostPointLongClickListener;
import com.tallanix.services.CloudSearchWrapper;
import com.tallanix.services.HostPointHistoryData;
import com.tallanix.services.LocalFavoriteData;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SherlockListActivity implements CloudSearchWrapper.CloudSearchListener,
    TextWatcher, Runnable {

  private EditText mEditText;
  private HostPointAdapter mHostPointAdapter;
  private View mMaskProgress;
  /**
   * True from the start of a search until its final batch arrives, back is pressed or the text is
   * cleared.
   */
  private boolean mSearchInProgress;
  /**
   * The latest wrapper, kept so that the next search can detach it.
   */
  private CloudSearchWrapper mCloudSearchWrapper;
  private Location mMyLocation;
  /**
   * search reads its corners without a null check, so the launching intent must carry
   * latLngBounds.
   */
  private LatLngBounds mLatLngBounds;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_layout);

    mMaskProgress = findViewById(R.id.maskProgress);
    mMyLocation = getIntent().getParcelableExtra("myLocation");
    mLatLngBounds = getIntent().getParcelableExtra("latLngBounds");

    mHostPointAdapter = new HostPointAdapter(SearchActivity.this);
    mHostPointAdapter.setMyLocation(mMyLocation);
    setListAdapter(mHostPointAdapter);

    getSupportActionBar().setCustomView(R.layout.search_activity_header_layout);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    mEditText = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.searchEditText);
    mEditText.requestFocus();
    mEditText.addTextChangedListener(this);
    // Long presses go to a shared handler that works on the same adapter.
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
  protected void onResume() {
    super.onResume();
    AVAnalytics.onResume(this);
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        LocalFavoriteData.getInstance().save();
        return null;
      }

    }.execute();

    // History fills the list only when it is empty, so results survive a return to this screen.
    if (mHostPointAdapter.getCount() == 0) {
      setDefaultDatas();
    }

  }

  /**
   * Replaces the list contents with the stored history, converted to Locations for the adapter.
   */
  private void setDefaultDatas() {
    List<HostPointInfo> historyHostPointInfos =
    HostPointHistoryData.getInstance().getHostPointHistory();
    mHostPointAdapter.setData(HostPointInfo.toLocationList(historyHostPointInfos));
  }

  @Override
  protected void onPause() {
    super.onPause();
    AVAnalytics.onPause(this);
    // Persists the history that onListItemClick updates and the favorites a long-click changes.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        HostPointHistoryData.getInstance().save();
        LocalFavoriteData.getInstance().save();
        return null;
      }
    }.execute();
  }

  private void search(String queryString, LatLngBounds latLngBounds) {
    mMaskProgress.setVisibility(View.VISIBLE);
    // This flag gates onCloudSearched. Once the last batch or a back press clears it, late batches
    // are dropped. A superseded search loses its listener, so its late batches reach no one.
    mSearchInProgress = true;
    if (mCloudSearchWrapper != null) {
      mCloudSearchWrapper.setCloudSearchListener(null);
    }
    CloudSearchWrapper wrapper = new CloudSearchWrapper(this);
    mCloudSearchWrapper = wrapper;
    wrapper.setCloudSearchListener(this);
    // The bounds are passed as the southwest latitude and longitude, then the northeast latitude
    // and longitude.
    wrapper.search(queryString, latLngBounds.southwest.latitude,
        latLngBounds.southwest.longitude, latLngBounds.northeast.latitude,
        latLngBounds.northeast.longitude);
    // The list is emptied so that the batches added through addData make up the new result set.
    mHostPointAdapter.setData(new ArrayList<Location>());
  }

  @Override
  public void onCloudSearched(CloudSearchWrapper.CloudSearchResult cloudSearchResult) {
    if (mSearchInProgress) {
      // A batch with moreResults false is the last one: it hides the mask and ends the search, but
      // its data is still appended. With batches marked true, true, false, the mask stays up
      // through the first two.
      if (!cloudSearchResult.moreResults) {
        mMaskProgress.setVisibility(View.INVISIBLE);
        mSearchInProgress = false;
      }
      mHostPointAdapter.addData(HostPointInfo.toLocationList(cloudSearchResult.data));
    }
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
    // Reports true for every item, including ones this switch does not handle.
    return true;
  }

  public void startNearbyActivity(View v) {
    // Distinguishes this exit from RESULT_OK with a chosen point.
    setResult(Defines.ActivityResult.START_NEARBY_ACTIVITY);
    finish();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Each edit cancels the pending run, so typing "abc" quickly triggers a single search for
    // "abc" one second after the last key.
    getWindow().getDecorView().removeCallbacks(this);
    String queryString = mEditText.getText().toString();
    if (!TextUtils.isEmpty(queryString)) {
      // search after the user stops typing for a second
      getWindow().getDecorView().postDelayed(this, 1000);
    } else {
      // Clearing the text shows history again. Any pending search was already cancelled above, and
      // a running one is dropped as a back press drops it.
      mMaskProgress.setVisibility(View.INVISIBLE);
      mSearchInProgress = false;
      setDefaultDatas();
    }
  }

  @Override
  public void run() {
    String queryString = mEditText.getText().toString();
    // The text is read again at run time, and an empty box starts no search.
    if (!TextUtils.isEmpty(queryString)) {
      search(queryString, mLatLngBounds);
    }
  }

  @Override
  public void onBackPressed() {
    // A back press during a search only stops it and keeps the rows shown so far; a second press
    // leaves the screen.
    if (mSearchInProgress) {
      mMaskProgress.setVisibility(View.INVISIBLE);
      mSearchInProgress = false;
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Rows are Locations and are converted back to HostPointInfo; the history change made here is
    // saved in onPause.
    Location loc = (Location) l.getItemAtPosition(position);
    HostPointInfo hpInfo = HostPointInfo.getHostPointInfo(loc);
    HostPointHistoryData.getInstance().onHostPointClick(hpInfo);
    Intent data = new Intent();
    data.putExtra("hostPointInfo", hpInfo);
    setResult(Activity.RESULT_OK, data);
    finish();
  }

}

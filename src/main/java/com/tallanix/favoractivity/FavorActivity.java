/*
 * Shows the user's favorite host points in a pull-to-refresh list and keeps them in step with
 * cloud favorites. The list is built only after GetLocation's LocationEvent reaches onEvent
 * through EventBus. onEvent then loads the local favorites on a background thread, shows them, and
 * calls run(). For a signed-in user whose favorites are not yet synchronized, run() starts a sync:
 * it may first upload the favorited usernames with "addFavorites", then fetches "getFavorites" and
 * either merges the result into the local store or replaces it. mUploadLocal carries the user's
 * answer from run() to the refresh listener. A long press removes a favorite both locally and in
 * the cloud, and a tap opens the map.
 */
package com.tallanix.favoractivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.HostPointAdapter;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.discoveractivity.GetLocation;
import com.tallanix.discoveractivity.LocationEvent;
import com.tallanix.events.WTEvents;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.nearbyactivity.NearbyActivity;
import com.tallanix.services.CloudFavoriteWrapper;
import com.tallanix.services.HostPointHistoryData;
import com.tallanix.services.LocalFavoriteData;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implements Runnable so that one sync check can be posted to the decor view from onResume and
 * also called directly once favorites finish loading.
 */
public class FavorActivity extends SherlockListActivity implements Runnable{

    /**
     * True merges local favorites into the cloud before fetching. False replaces the local
     * favorites with the cloud list. run() sets it just before refresh(), and the refresh listener
     * reads it.
     */
    private boolean mUploadLocal = true;
    private PullToRefreshListView mPullToRefreshListView;
    private HostPointAdapter mHostPointAdapter;
    private Location mMyLocation;
    private ProgressDialog mProgressDialog;
    /**
     * Kept so that refresh() can start exactly the sync a manual pull starts. It stays null until
     * the first LocationEvent calls initPullToRefreshList, and onResume checks it to see whether
     * the list is ready.
     */
    private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener;

    /**
     * Runs on every LocationEvent, so the listeners are installed again each time and
     * mOnRefreshListener is replaced.
     */
    private void initPullToRefreshList() {
        AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            // With no signed-in user, pulling is disabled, because the listener can only sync on
            // behalf of a user.
            mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }

        mPullToRefreshListView.setOnRefreshListener(mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reads the current user at pull time rather than capturing it, so the username
                // reflects the login state when the refresh happens.
                AVUser user = AVUser.getCurrentUser();
                if (user != null) {
                    synchronizeFavorites(user.getUsername(),
                            mUploadLocal,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Stops the spinner that either a manual pull or refresh()
                                    // started. This runs on the main thread after the adapter has
                                    // been updated, even if the sync failed.
                                    if (mPullToRefreshListView.isRefreshing()) {
                                        mPullToRefreshListView.onRefreshComplete();
                                    }
                                }
                            });
                }
            }
        });
        mPullToRefreshListView.getRefreshableView().setOnItemLongClickListener(new RemoveFavoriteLongClickListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favor_layout);
        // Registers before GetLocation is created, so the LocationEvent it delivers can reach
        // onEvent.
        EventBus.getDefault().register(this);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        HostPointHistoryData.getInstance().load();
        new GetLocation(FavorActivity.this);
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {
                HostPointHistoryData.getInstance().save();
                return null;
            }
        }.execute();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call in onCreate, so the bus no longer delivers events to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
        // Saves history and favorites on a background thread every time the activity pauses, so
        // the file writes stay off the UI thread.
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
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
        // Check for unsynchronized favorites once the window is laid out. Until the first location
        // fix the list has no refresh listener, so onEvent(LocationEvent) checks once it is set up.
        if (mOnRefreshListener != null) {
            getWindow().getDecorView().postDelayed(this, 200);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button does anything: it closes the screen. Every item still returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Runs the network calls in the background and returns any failure as an Exception.
     * onPostExecute always redraws the adapter from the local store and then runs finishRunnable.
     * A failure only adds a toast.
     */
    private void synchronizeFavorites(final String username, final boolean uploadLocal, final Runnable finishRunnable) {
        new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                Exception error = null;
                try {
                    List<HostPointInfo> hostPointInfoList;
                    if (uploadLocal) {
                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("username", username);

                        List<String> favoredUsername = new ArrayList<>();
                        List<HostPointInfo> tempList = LocalFavoriteData.getInstance().getFavorites();
                        for (HostPointInfo info : tempList) {
                            // Sends only non-empty usernames. For example, local usernames "a",
                            // "", "b" upload as ["a", "b"].
                            if (!TextUtils.isEmpty(info.getUsername())) {
                                favoredUsername.add(info.getUsername());
                            }
                        }
                        parameters.put("favoredUsername", favoredUsername);
                        // An AVException thrown here jumps past getFavorites, so the local store
                        // stays exactly as it was.
                        AVCloud.callFunction("addFavorites", parameters);
                    }

                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("username", username);
                    // The cloud function's result is cast to String and parsed as JSON text.
                    String callRet = (String) AVCloud.callFunction("getFavorites", parameters);
                    try {
                        hostPointInfoList = parseResult(callRet);
                        // If the user declined to upload, the local store is cleared first, so it
                        // ends up holding only the cloud list. Otherwise the cloud entries are
                        // added to the existing local ones.
                        if (!uploadLocal) {
                            LocalFavoriteData.getInstance().clear();
                        }

                        LocalFavoriteData.getInstance().addAll(hostPointInfoList);
                        // Once marked synchronized, run() stops prompting or syncing on later
                        // resumes.
                        LocalFavoriteData.getInstance().setSynchronized(true);
                    } catch (ParseException e) {
                        error = e;
                        e.printStackTrace();
                    }

                } catch (AVException e) {
                    error = e;
                    e.printStackTrace();
                }
                return error;
            }

            @Override
            protected void onPostExecute(Exception error) {
                // Draws from the local store rather than the parsed result, so after an error the
                // list still shows whatever was held locally.
                List<HostPointInfo> hostPointInfoList = LocalFavoriteData.getInstance().getFavorites();
                List<Location> locationList = HostPointInfo.toLocationList(hostPointInfoList);
                mHostPointAdapter.setData(locationList);

                if (error != null) {
                    Toast.makeText(FavorActivity.this, R.string.error_synchronizing_favorites, Toast.LENGTH_LONG).show();
                }

                if (finishRunnable != null) {
                    finishRunnable.run();
                }
            }
        }.execute();
    }

    /**
     * position is an adapter index that already has the header rows subtracted. The local entry is
     * removed before the cloud call, whatever that call's outcome, while the row is removed only
     * if the cloud call succeeds.
     */
    private void removeFavorite(final int position) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show();
        new AsyncTask<Void, Void, AVException>() {
            @Override
            protected AVException doInBackground(Void... params) {
                AVException error = null;
                Location location = (Location) mHostPointAdapter.getItem(position);
                Bundle extras = location.getExtras();
                HostPointInfo info = (HostPointInfo)extras.get("hostPointInfo");
                LocalFavoriteData.getInstance().remove(info);
                try {
                    CloudFavoriteWrapper.removeFavorite(AVUser.getCurrentUser(), info);
                } catch (AVException e) {
                    error = e;
                    e.printStackTrace();
                }
                return error;
            }

            @Override
            protected void onPostExecute(AVException error) {
                // The outcome is applied only while the progress dialog is still showing.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    if (error == null) {
                        mHostPointAdapter.remove(position);
                        Toast.makeText(FavorActivity.this, R.string.remove_favorite_success_text, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(FavorActivity.this, R.string.remove_favorite_failed_text, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }.execute();
    }

    public void startNearbyActivity(View source) {
        Intent intent = new Intent(this, NearbyActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Each list item is a Location whose extras carry the HostPointInfo that getHostPointInfo
        // recovers.
        Location location = (Location)l.getItemAtPosition(position);
        HostPointInfo info = HostPointInfo.getHostPointInfo(location);
        // Records the click in history, then opens the map with the point and this activity's name
        // under "classname", and closes this screen.
        HostPointHistoryData.getInstance().onHostPointClick(info);
        Intent data = new Intent(this, MapActivity.class);
        data.putExtra("hostPointInfo", info);
        data.putExtra("classname", "FavorActivity");
        startActivity(data);
        finish();
    }
    /**
     * Expects a JSON object holding a "results" array and converts each element with
     * fromJSONObject. An empty array yields an empty list. Malformed text throws ParseException,
     * which synchronizeFavorites reports as a sync error.
     */
    private List<HostPointInfo> parseResult(String response) throws ParseException {
        List<HostPointInfo> hostPointInfoList = new ArrayList<>();
        JSONParser parser = new JSONParser();
        JSONObject result = (JSONObject) parser.parse(response);
        JSONArray results = (JSONArray) result.get("results");
        for (Object object : results) {
            JSONObject jsonObject = (JSONObject) object;
            HostPointInfo info = HostPointInfo.fromJSONObject(jsonObject);
            hostPointInfoList.add(info);
        }

        return hostPointInfoList;
    }

    /**
     * A logout closes this screen, since the list belongs to the signed-in user.
     */
    public void onEvent(WTEvents.LogoutEvent logoutEvent) {
        finish();
    }

    /**
     * Builds a new adapter and re-attaches the list listeners each time a location event arrives.
     * Favorites are then loaded off the main thread before display and the sync check.
     */
    public void onEvent(LocationEvent event) {
        // Builds a new adapter centred on the reported location before any data is loaded. The
        // data arrives in onPostExecute, which ends by calling run() to check for a pending sync.
        AMapLocation aMapLocation = event.getmAMplocation();
        initPullToRefreshList();
        mHostPointAdapter = new HostPointAdapter(FavorActivity.this);
        mHostPointAdapter.setMyLocation(aMapLocation);
        setListAdapter(mHostPointAdapter);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LocalFavoriteData.getInstance().load();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<HostPointInfo> hostPointInfoList = LocalFavoriteData.getInstance().getFavorites();
                List<Location> hostPointList = HostPointInfo.toLocationList(hostPointInfoList);
                mHostPointAdapter.setData(hostPointList);
                run();
            }
        }.execute();
    }
    @Override
    public void run() {
        // Does nothing without a signed-in user or when the store is already synchronized.
        AVUser user = AVUser.getCurrentUser();
        if (user != null && !LocalFavoriteData.getInstance().isSynchronized()) {
            int count = LocalFavoriteData.getInstance().getCount();
            // With zero local favorites there is nothing to ask about, so the sync starts at once
            // in upload mode. With, say, 3 favorites, the dialog message is formatted with 3, and
            // the answer picks merge (yes) or replace (no).
            if (count == 0) {
                mUploadLocal = true;
                refresh();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUploadLocal = true;
                        refresh();
                    }
                });
                builder.setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUploadLocal = false;
                        refresh();
                    }
                });
                builder.setMessage(getResources().getString(R.string.upload_local_favorites_text, count));
                builder.create().show();
            }
        }
    }

    // PullToRefresh 2.1.1's setRefreshing() only shows the spinner and never calls the refresh
    // listener, so the sync is started here as a pull would start it (once the list is set up).
    private void refresh() {
        // Shows the spinner. The listener's finish Runnable later calls onRefreshComplete to hide
        // it.
        mPullToRefreshListView.setRefreshing();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(mPullToRefreshListView);
        }
    }

    private class RemoveFavoriteLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FavorActivity.this);
            builder.setMessage(R.string.do_you_want_to_remove_favorite).setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The list's position counts header rows, but the adapter's does not.
                            // For example, position 3 with one header maps to adapter index 2.
                            removeFavorite(position - getListView().getHeaderViewsCount());
                        }
                    }).setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();
            // Returning true consumes the long press, so a normal item click is not also
            // delivered.
            return true;
        }
    }
}

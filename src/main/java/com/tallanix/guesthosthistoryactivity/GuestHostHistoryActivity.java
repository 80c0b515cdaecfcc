/*
 * Shows a list of comments left by the other side of past visits, for the user and role passed in
 * the Intent. Pages of up to 100 items come from the cloud function getUserComments, always
 * fetched on an AsyncTask. A fetch runs on each onStart and on each pull-to-refresh, and a
 * first-page reload runs after RatingActivity returns RESULT_OK. Each fetch appends the parsed
 * rows to mDatas, which is the same list handed to GuestHostHistoryAdapter, and the adapter is
 * re-bound to that list when the fetch finishes. Tapping a row opens RatingActivity with that
 * row's fields.
 */
package com.tallanix.guesthosthistoryactivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.basictypes.HistoryComment;
import com.tallanix.ratingactivity.RatingActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class GuestHostHistoryActivity extends SherlockListActivity {

    /* 当前角色是host/guest，根据数据类型，得到对端的评论列表 */
    private int mTypeArg;
    /**
     * Account whose comment history is requested; it is sent as the username parameter of every
     * fetch.
     */
    private String mUsername;
    /**
     * This list grows by appending, and a return from RatingActivity replaces it with the first page.
     * Its size is the "from" index of the next request, so each fetch asks for the page after the
     * items already held. The adapter is given this same list.
     */
    List<HistoryComment.ItemData> mDatas;
    private GuestHostHistoryAdapter mAdapter;
    /**
     * Created anew in each onStart; whether it is still showing decides whether that start's fetch
     * result is applied.
     */
    private ProgressDialog mProgressDialog;
    private PullToRefreshListView mPullToRefreshListView;

    /**
     * Tells the adapter which side's comment, rating, name and avatar to display; it is true when
     * the Intent type is host and false when it is guest.
     */
    private boolean mLookerIsGuest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guest_host_history_layout);
        mAdapter = new GuestHostHistoryAdapter(this);
        setListAdapter(mAdapter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 返回管理

        /* 通过intent获取当前身份 host/guest */
        String type = getIntent().getStringExtra("type");
        // Only the two values guest and host are accepted; any other string makes onCreate throw.
        if(type.equals("guest")){
            mTypeArg = Defines.GetVisitsType.GET_HISTORY_COMMENTS_TYPE_GUEST;
            setTitle(R.string.guest_rating_title);
            mLookerIsGuest = false;
        }else if(type.equals("host")){
            mTypeArg = Defines.GetVisitsType.GET_HISTORY_COMMENTS_TYPE_HOST;
            setTitle(R.string.host_rating_title);
            mLookerIsGuest = true;
        }else{
            throw new IllegalArgumentException("wrong parameter: type=" + type);
        }
        mUsername = getIntent().getStringExtra("username");

        // Starts empty, so the first fetch asks from index 0.
        mDatas = new ArrayList<HistoryComment.ItemData>();

        initPullToRefreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        /* initial progress dialog */
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show();
        
        /* 自动触发一次刷新 */
        new AsyncTask<Void, Void, List<HistoryComment.ItemData>>(){
            @Override
            protected List<HistoryComment.ItemData> doInBackground(Void... vp) {
                // For example, with 100 rows held this requests from=100 and count=100, and a full
                // answer grows mDatas to 200 rows.
                return fetchData(mDatas.size(), 100, mUsername, mTypeArg);
            }            
            @Override
            protected void onPostExecute(List<HistoryComment.ItemData> datas) {
                // The result is applied only while this dialog still shows; once onDestroy has
                // dismissed it, the finished fetch changes nothing on screen.
                if(mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                    mPullToRefreshListView.onRefreshComplete(); // PullToRefreshList加载数据完毕
                    mAdapter.setDatas(datas, mLookerIsGuest);
                }
            }
        }.execute();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are reported to AVAnalytics as a pair around this activity's visible
        // time.
        AVAnalytics.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is created only in onStart, so it is still null if the activity is destroyed
        // before it ever started.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void initPullToRefreshList() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // A pull loads the page after the rows already held rather than reloading from the start.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                /* 在后台抓取数据，完成刷新 */
                new AsyncTask<Void, Void, List<HistoryComment.ItemData>>(){
                    @Override
                    protected List<HistoryComment.ItemData> doInBackground(Void... vp) {
                        return fetchData(mDatas.size(), 100, mUsername, mTypeArg);
                    }            
                    @Override
                    protected void onPostExecute(List<HistoryComment.ItemData> datas) {
                        // After a failed fetch this hands the adapter the rows already held.
                        mAdapter.setDatas(datas, mLookerIsGuest);
                        mPullToRefreshListView.onRefreshComplete(); // PullToRefreshList加载数据完毕
                    }
                }.execute();
            }
        });
    }

    /**
     * Calls the cloud function getUserComments with username, from, count and type. If the call or
     * the JSON parse fails, it returns mDatas as it is, so those failures never yield null.
     */
    private List<HistoryComment.ItemData> fetchData(int fromIndex, int count, String username, int typeArg) {
        List<HistoryComment.ItemData> datas;
        /* 通过调用 cloud code 函数getUserComments*/
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("username", username);
        params.put("from", fromIndex);
        params.put("count", count);
        params.put("type", typeArg);
        try {
            // The call blocks until the server answers, which is why every caller runs this inside
            // doInBackground. The reply is parsed as a JSON object whose results entry holds the
            // array of items.
            String responseString = (String) AVCloud.callFunction("getUserComments", params);
            JSONParser parser = new JSONParser();
            try {
                JSONObject response = (JSONObject) parser.parse(responseString);
                // parseResults appends to mDatas and returns it, so after a successful parse the
                // result is also the current mDatas.
                datas = parseResults((JSONArray) response.get("results"));
            } catch (ParseException e) {
                e.printStackTrace();
                datas = mDatas;
            }        
        } catch (AVException e) {
            e.printStackTrace();
            datas = mDatas;
        }
        return datas;
    }
    
    /**
     * Converts each element of results into an ItemData, appends it to mDatas and returns mDatas.
     * An element with a missing field or a field of the wrong type throws inside the try and is
     * skipped. Because add is the last step, a half-filled item is never kept.
     */
    protected List<HistoryComment.ItemData> parseResults(JSONArray results) {
        for(int i=0, size=results.size();i<size;++i)
        {
            JSONObject jItem = (JSONObject) results.get(i);
            HistoryComment.ItemData item = new HistoryComment.ItemData();
            try{
                item.guestUsername = (String) jItem.get("guestUsername");
                item.hostUsername = (String) jItem.get("hostUsername");
                // startedAt arrives as milliseconds since the epoch; the two ratings arrive as
                // strings and are parsed into numbers.
                item.startedAt = new Date((Long) jItem.get("startedAt"));
                item.guestComment = (String) jItem.get("guestComment");
                item.hostComment = (String) jItem.get("hostComment");
                item.guestRating = Double.valueOf((String)jItem.get("guestRate"));
                item.hostRating = Double.valueOf((String)jItem.get("hostRate"));
                item.guestNickname = (String) ((JSONObject) jItem.get("guestInfo")).get("nickname");
                item.hostNickname = (String) ((JSONObject) jItem.get("hostInfo")).get("nickname");
                item.guestAvatarUrl = (String) ((JSONObject) jItem.get("guestInfo")).get("avatarUrl");
                item.hostAvatarUrl = (String) ((JSONObject) jItem.get("hostInfo")).get("avatarUrl");
                item.visitID = (String) jItem.get("visitID");
                mDatas.add(item);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return mDatas;
    }

    /* 单击item，触发RatingActivity，在其页面进行评论 */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row's ItemData is copied field by field into extras, so RatingActivity
        // receives both sides' names, avatars, comments and ratings, plus the visitID.
        HistoryComment.ItemData itemData = (HistoryComment.ItemData) l.getItemAtPosition(position);
        
        Intent intent = new Intent(this, RatingActivity.class);
        intent.putExtra("guestUsername", itemData.guestUsername);
        intent.putExtra("hostUsername", itemData.hostUsername);
        intent.putExtra("guestNickname", itemData.guestNickname);
        intent.putExtra("hostNickname", itemData.hostNickname);
        intent.putExtra("guestAvatarUrl", itemData.guestAvatarUrl);
        intent.putExtra("hostAvatarUrl", itemData.hostAvatarUrl);
        intent.putExtra("guestComment", itemData.guestComment);
        intent.putExtra("hostComment", itemData.hostComment);
        intent.putExtra("guestRating", itemData.guestRating);
        intent.putExtra("hostRating", itemData.hostRating);
        intent.putExtra("visitID", itemData.visitID);

        startActivityForResult(intent, Defines.IntentRequestCode.RATING_ACTIVITY);
    }

    /* 返回时，重新获取评论数据 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from other requests, or a rating screen that did not return RESULT_OK, leave the
        // list as it is.
        if(resultCode == RESULT_OK && requestCode == Defines.IntentRequestCode.RATING_ACTIVITY)
        {
            /* 重新获取评论数据 */
            new AsyncTask<Void, Void, List<HistoryComment.ItemData>>(){
                @Override
                protected List<HistoryComment.ItemData> doInBackground(Void... vp) {
                    // AsyncTasks run one at a time, so onStart's fetch has ended. The first page
                    // fills a new list; the adapter shows the old one until onPostExecute.
                    mDatas = new ArrayList<HistoryComment.ItemData>();
                    return fetchData(0, 100, mUsername, mTypeArg);
                }
                @Override
                protected void onPostExecute(List<HistoryComment.ItemData> datas) {
                    mAdapter.setDatas(datas, mLookerIsGuest);
                }
            }.execute();
        }
    }

}

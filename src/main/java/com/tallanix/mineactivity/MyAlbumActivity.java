/*
 * Lists the current user's statuses newest first in pages of five, loading the first page on
 * create and appending a page when the list end is reached or pulled. Each load issues a status
 * query whose callback starts a worker thread. That thread makes blocking cloud calls per status
 * to build AlbumData items, then hands them to the UI thread, which appends to or replaces the
 * adapter's contents. isRefreshing keeps a second load from starting while one runs, mMaxId
 * supplies the skip offset for appends, and the progress dialog shown in onCreate closes after the
 * first result.
 */
package com.tallanix.mineactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVStatusQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.homepageactivity.HomepageAdapter;
import com.tallanix.services.AlbumData;
import com.tallanix.statusactivity.StatusActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAlbumActivity extends SherlockActivity implements AdapterView.OnItemClickListener,
		PullToRefreshBase.OnRefreshListener, PullToRefreshBase.OnLastItemVisibleListener {
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	/**
	 * Batch built by the latest load; reassigned on every refreshPullRefreshListView call and then
	 * handed to the adapter.
	 */
	private List<AlbumData> listAlbumData;
	private HomepageAdapter mAdapter;
	/**
	 * Skip offset for the next appended page. It grows by the limit every time a query is issued,
	 * and shrinks back when that query fails.
	 */
	private int mMaxId = 0;
	/**
	 * Highest message id among the statuses loaded so far.
	 */
	private long mSinceId = 0;
	/**
	 * Set by onRefresh and onLastItemVisible before a load and cleared on the UI thread after the
	 * adapter update.
	 */
	private boolean isRefreshing = false;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myalbum);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.myalbumlistview);
		// Only pulling from the bottom is enabled, so a pull gesture always appends a page.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.uptorefresh));
		getSupportActionBar().setTitle(R.string.myalbum);
		mListView = mPullToRefreshListView.getRefreshableView();
		mPullToRefreshListView.setOnRefreshListener(this);
		mPullToRefreshListView.setOnLastItemVisibleListener(this);
		mAdapter = new HomepageAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// First page of five in replace mode; afterwards mMaxId is 5.
		refreshPullRefreshListView(5, false);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
	}

	/**
	 * With setMaxID true, the next page is appended at skip offset mMaxId; with false, loading
	 * restarts from the newest status and the adapter's contents are replaced.
	 */
	private void refreshPullRefreshListView(final int limit, final boolean setMaxID) {
		listAlbumData = new ArrayList<AlbumData>();
		AVStatusQuery query;
		try {
			query = AVStatus.statusQuery(AVUser.getCurrentUser());
			query.setLimit(limit);
			query.getSinceId();
			if (setMaxID) {
				query.setSkip(mMaxId);
			} else {
				query.setSinceId(0);
			}
			query.addDescendingOrder("createdAt").findInBackground(new FindCallback<AVStatus>() {

				@Override
				public void done(final List<AVStatus> list, AVException e) {
					if (e != null)
						mMaxId -= limit;
					// The lookups below block (getFirst, count, callFunction, fetch), so they run
					// on a new thread instead of inside this callback.
					Thread thread1 = new Thread(new Runnable() {

						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							// list is null when the query failed
							if (list != null) {
							for (AVStatus ObjItem : list) {

								WTUser user = AVUser.cast(ObjItem.getSource(), WTUser.class);
								// A status without "images" gets an empty list, so its AlbumData
								// has no image slots.
								ArrayList<Object> imagesList = ObjItem.get("images") == null ? new ArrayList<Object>()
										: (ArrayList<Object>) ObjItem.get("images");
								AlbumData data = new AlbumData(imagesList.size());
								data.mStatusObjId = ObjItem.getObjectId();
								data.mCommentsObjId = (String) ObjItem.get("commentsId");
								data.mNickName = user.getNickname();
								data.mUsername = user.getUsername();
								data.mAvatarUrl = user.getAvatarUrl();
								data.mSex = user.getSex();
								data.mContent = (String) ObjItem.get("text");
								data.mLocation = (String) ObjItem.get("locationText");
								AVQuery<AVObject> query = AVQuery.getQuery("StatusComments");
								query.whereEqualTo("objectId", data.mCommentsObjId);
								// The comment count, like count and isLiked share one try. An
								// exception leaves that field and every later one at its default,
								// so a failing comments query also skips the like count and
								// isLiked.
								try {
									AVObject comments = query.getFirst();
									// A missing comments object counts as 0.
									data.mContentCount = comments != null ? comments.getRelation("comments").getQuery().count() : 0;

									AVQuery<AVObject> queryLike = AVQuery.getQuery("StatusLikes");
									queryLike.whereEqualTo("objectId", ObjItem.get("likesId"));
									AVObject likes = queryLike.getFirst();
									data.mLikeCount = likes.getRelation("likes").getQuery().count();

									Map<String, Object> parameters = new HashMap<String, Object>();
									parameters.put("username", AVUser.getCurrentUser());
									parameters.put("statusId", data.mStatusObjId);
									// The cloud function "isLike" receives the current user and
									// the status id and returns a Boolean.
									data.isLiked = (Boolean) AVCloud.callFunction("isLike", parameters);
								} catch (AVException e1) {
									e1.printStackTrace();
								}

								// Each images entry is a map whose "objectId" names a _File
								// record; fetching that record yields the URL for slot j. A failed
								// fetch leaves slot j unset.
								for (int j = 0; j < imagesList.size(); j++) {

									Object map = imagesList.get(j);

									String objectId = (String) ((Map<String, Object>) map).get("objectId");
									AVObject obj = AVObject.createWithoutData("_File", objectId);

									AVFile file = null;
									try {
										file = AVFile.withAVObject(obj.fetch());
									} catch (AVException e1) {
										e1.printStackTrace();
									}

									if (file != null)
										data.mImgUrl[j] = file.getUrl();
								}

								data.mDateTime = getDateTimeText(ObjItem.getCreatedAt());
								listAlbumData.add(data);
								if (mSinceId < ObjItem.getMessageId())
									mSinceId = ObjItem.getMessageId();
							}
							}

							// Adapter and view changes are posted to the UI thread, since this
							// code runs on the worker thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// After a failed query the toast shows, but the empty batch is
									// still passed on, so the refresh indicator, isRefreshing and
									// the dialog are all reset and later loads can run.
									if (list == null)
										Toast.makeText(MyAlbumActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
									if (setMaxID) {
										mAdapter.addAll(listAlbumData);
									} else {
										mAdapter.update(listAlbumData);
									}
									mAdapter.notifyDataSetChanged();
									mPullToRefreshListView.onRefreshComplete();
									isRefreshing = false;
									if (mProgressDialog.isShowing())
										mProgressDialog.dismiss();
								}
							});
						}

					});
					thread1.start();
				}
			});
			// Advanced when the query is issued, not when it returns, and taken back by the callback
			// if the query fails. After the first load it is 5, so the next append skips 5 and then
			// moves it to 10.
			mMaxId += limit;
		} catch (AVException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Picks the largest nonzero unit of the status's age, with each unit truncated. For example,
	 * 90 minutes gives interval 90, hours 1 and days 0, so the hours format is filled with "1". A
	 * date in the future gives a negative interval and falls through to the within-one-minute
	 * text.
	 */
	private String getDateTimeText(Date date) {
		long now = new Date().getTime();
		long interval = (now - date.getTime()) / 1000 / 60;

		long hours = interval / 60;
		long days = hours / 24;
		long weeks = days / 7;

		if (weeks > 0) {
			return getString(R.string.weeks_ago_text_format).replace("%s", Long.toString(weeks));
		} else if (days > 0) {
			return getString(R.string.days_ago_text_format).replace("%s", Long.toString(days));
		} else if (hours > 0) {
			return getString(R.string.hours_ago_text_format).replace("%s", Long.toString(hours));
		} else if (interval > 0) {
			return getString(R.string.minutes_ago_text_format).replace("%s", Long.toString(interval));
		} else {
			return getString(R.string.within_one_minute_text);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, StatusActivity.class);
		// The tapped item's AlbumData is passed to the status screen as the "AlbumData" extra.
		AlbumData albumData = (AlbumData) parent.getAdapter().getItem(position);
		intent.putExtra("AlbumData", albumData);
		startActivity(intent);
	}

	@Override
	public void onLastItemVisible() {
		// Ignored while a load runs, so repeated scroll callbacks at the list end do not start
		// overlapping page loads.
		if (!isRefreshing) {
			isRefreshing = true;
			refreshPullRefreshListView(5, true);
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		if (!isRefreshing) {
			isRefreshing = true;
			// The pull direction chooses the load: pulling from the start reloads and pulling from
			// the end appends. With the mode set in onCreate, only the end branch is reached.
			if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
				refreshPullRefreshListView(5, false);
			} else if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
				refreshPullRefreshListView(5, true);
			}
		} else {
			// If a load is already running, the pull indicator is closed at once and the running
			// load finishes on its own.
			mPullToRefreshListView.onRefreshComplete();
		}
	}
}

/*
 * Shows the signed-in user's couch-request messages in a pull-to-refresh list, where the user can
 * filter, open, delete, accept, reject and rate them. The data lives in the MessageData singleton.
 * onStart loads it in the background, a pull or the delayed run() check refreshes it from the
 * server, and onStop saves it. Every change reaches MessageAdapter through updateAdapterData,
 * which reapplies the current filter. Slow work runs in AsyncTasks whose onPostExecute touches
 * views on the UI thread, and a LogoutEvent on the EventBus closes the screen.
 */
package com.tallanix.messageactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.events.WTEvents;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.ratingactivity.RatingActivity;
import com.tallanix.resultactivity.ResultActivity;
import com.tallanix.services.MessageData;
import com.tallanix.services.MessageData.ItemData;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Implements Runnable so the activity itself can be posted to the decor view in onResume, where
 * run() decides whether a refresh is needed.
 */
public class MessageActivity extends SherlockListActivity implements
		OnItemLongClickListener, Runnable {
	private MessageAdapter mMessageAdapter;
	/**
	 * removeMessage and dealCouchReq each create a new dialog here. Their onPostExecute updates
	 * the list or shows a toast only while the dialog held in this field is still showing.
	 */
	private ProgressDialog mProgressDialog;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Null until a filter is chosen from the menu, then "guest", "host" or "all". It is reapplied
	 * each time the adapter receives new data.
	 */
	private String mFilterConstraint;
	/**
	 * The same listener instance the list calls on a user pull, so run() can start that exact
	 * refresh code.
	 */
	private OnRefreshListener<ListView> mRefreshListener;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.message_menu, menu);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AVUser.getCurrentUser() == null) {
			// 从通知打开时可能未登录: 先去登录
			startActivity(new Intent(this, LoginActivity.class));
			// Returning right after finish skips the layout, adapter and EventBus setup for this
			// instance.
			finish();
			return;
		}
		setContentView(R.layout.message_layout);
		updateTitle(getString(R.string.all_text));
		initPullToRefreshList();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mMessageAdapter = new MessageAdapter(this);
		setListAdapter(mMessageAdapter);
		// Registered here so onEvent(LogoutEvent) can close the screen while it exists.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onStop() {
		// Persists the MessageData cache under the current username each time the screen leaves
		// the foreground.
		saveInBackground();
		super.onStop();
	}

	/**
	 * Static so it needs no activity instance. The worker thread reads the current user itself and
	 * skips the save when nobody is logged in.
	 */
	public static void saveInBackground() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				AVUser currentUser = AVUser.getCurrentUser();
				if (currentUser != null) {
					MessageData.getInstance().save(currentUser.getUsername());
				}
				return null;
			}

		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loads the cached messages for the current user off the main thread, then hands them to
		// the adapter on the UI thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				MessageData.getInstance().load(
						AVUser.getCurrentUser().getUsername());
				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				// Stops any pull-to-refresh spinner still running when the load finishes.
				mPullToRefreshListView.onRefreshComplete();
				updateAdapterData(MessageData.getInstance().getDatas());
			}

		}.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
		// Defers run() by 200 ms through the decor view's handler, so the new-message check
		// happens on the UI thread after resume has completed.
		getWindow().getDecorView().postDelayed(this, 200);
	}
	
	private void initPullToRefreshList() {
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		mPullToRefreshListView
				.setOnRefreshListener(mRefreshListener = new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Refreshes MessageData from the server on a worker thread. onPostExecute
						// rereads getDatas instead of using the returned list, then ends the
						// spinner.
						new AsyncTask<Void, Void, List<ItemData>>() {

							@Override
							protected List<ItemData> doInBackground(Void... arg0) {
								MessageData.getInstance().refresh(
										AVUser.getCurrentUser().getUsername());
								return MessageData.getInstance()
										.getDatas();
							}

							@Override
							protected void onPostExecute(
									List<ItemData> res) {
								updateAdapterData(MessageData.getInstance()
										.getDatas());
								mPullToRefreshListView.onRefreshComplete();

							}

						}.execute();
					}
				});

		// Long clicks go to onItemLongClick, which asks whether to delete the message.
		mPullToRefreshListView.getRefreshableView().setOnItemLongClickListener(
				this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each filter item stores its constraint so updateAdapterData can reapply it later, and
		// retitles the screen. For example, hostOnly keeps only items whose hostUsername is the
		// current user.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.guestOnly:
			updateTitle(getString(R.string.guest_only_text));
			mFilterConstraint = "guest";
			mMessageAdapter.getFilter().filter(mFilterConstraint);
			AVAnalytics.onEvent(this, "guestOnly", "ReadMessageStyle");
			break;
		case R.id.hostOnly:
			updateTitle(getString(R.string.host_only_text));
			mFilterConstraint = "host";
			mMessageAdapter.getFilter().filter(mFilterConstraint);
			AVAnalytics.onEvent(this, "hostOnly", "ReadMessageStyle");
			break;
		case R.id.all:
			updateTitle(getString(R.string.all_text));
			mFilterConstraint = "all";
			mMessageAdapter.getFilter().filter(mFilterConstraint);
			AVAnalytics.onEvent(this, "all", "ReadMessageStyle");
			break;
		}
		// Returns true for every item id, including ids not matched above.
		return true;
	}

	private void updateTitle(String subTitle) {
		setTitle(getString(R.string.message_text) + "(" + subTitle + ")");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The ListView position counts header views, but the adapter's getText does not. For
		// example, with one header, list position 3 is adapter row 2.
		ItemData data = (ItemData) l.getItemAtPosition(position);
		Intent intent = new Intent(this, ResultActivity.class);
		intent.putExtra("messageData", data);
		intent.putExtra("title", mMessageAdapter.getText(position - l.getHeaderViewsCount()));
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int p, long id) {
		// p is captured now and turned into an adapter index only when Yes is pressed. No does
		// nothing.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.remove_message_text)
				.setPositiveButton(R.string.yes_text,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int position = p - getListView().getHeaderViewsCount();
								removeMessage(position);
							}
						})
				.setNegativeButton(R.string.no_text,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		dialog.show();
		return true;
	}

	/**
	 * position is an adapter index into the displayed, possibly filtered, list.
	 */
	protected void removeMessage(final int position) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
		new AsyncTask<Void, Void, Exception>() {

			@Override
			protected Exception doInBackground(Void... params) {
				Exception e = null;
				try {
					// Deletes on the server first and from the local cache second. A server
					// AVException therefore skips the local removal and is returned to
					// onPostExecute.
					ItemData itemData = (ItemData) mMessageAdapter.getItem(position);
					MessageData.getInstance().removeServerMessage(itemData);
					MessageData.getInstance().remove(itemData);
				} catch (AVException error) {
					error.printStackTrace();
					e = error;
				}
				return e;
			}

			@Override
			protected void onPostExecute(Exception result) {
				// Once the dialog is no longer showing, neither the toast nor the list update
				// happens.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if (result != null) {
						Toast.makeText(MessageActivity.this,
								R.string.error_removing_message, Toast.LENGTH_LONG)
								.show();
					} else {
						// Reloads the full list so the removed item disappears, with the active
						// filter reapplied.
						updateAdapterData(MessageData.getInstance().getDatas());
					}
				}
			}
		}.execute();
	}

	/**
	 * status accepts or rejects the request, as onAcceptClick and onRejectClick pass. The item is
	 * then reloaded so its new reqStatus is shown.
	 */
	private void dealCouchReq(final long status, final ItemData data) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
		new AsyncTask<Void, Void, AVException>() {

			@Override
			protected AVException doInBackground(Void... params) {
				AVException exception = null;
				try {
					// Sends the decision for the visit, then refetches this one message so its
					// reqStatus changes. An AVException from either step skips the rest.
					MessageData.getInstance().dealCouchReq(status, data.visitID);
					MessageData.getInstance().refreshItem(data.messageID);
				} catch (AVException e) {
					e.printStackTrace();
					exception = e;
				}
				return exception;
			}

			@Override
			protected void onPostExecute(AVException result) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if (result == null) {
						updateAdapterData(MessageData.getInstance().getDatas());
						Toast.makeText(MessageActivity.this,
								R.string.accept_reject_operation_success_text,
								Toast.LENGTH_LONG).show();
					} else {
						result.printStackTrace();
						Toast.makeText(MessageActivity.this,
								R.string.error_operating_accept_reject_text,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}.execute();
	}

	public void onAcceptClick(View v) {
		// getPositionForView finds the row that holds the clicked button. Subtracting the header
		// views gives the adapter index into the displayed list.
		int position = getListView().getPositionForView(v) - getListView().getHeaderViewsCount();
		ItemData data = (ItemData) mMessageAdapter.getItem(position);
		dealCouchReq(Defines.ReqStatus.REQ_STATUS_ACCEPTED, data);
		AVAnalytics.onEvent(this, "AccpetGuestSmall", "dealCouchReq");
	}

	public void onRejectClick(View v) {
		int position = getListView().getPositionForView(v) - getListView().getHeaderViewsCount();
		ItemData data = (ItemData) mMessageAdapter.getItem(position);
		dealCouchReq(Defines.ReqStatus.REQ_STATUS_REJECTED, data);
		AVAnalytics.onEvent(this, "RejectGuestSmall", "dealCouchReq");

	}

	public void onRateClick(View v) {
		// Reads the item through the ListView with the raw position, so getItemAtPosition itself
		// accounts for header views.
		int p = getListView().getPositionForView(v);
		ItemData data = (ItemData) (getListView().getItemAtPosition(p));

		Intent intent = new Intent(this, RatingActivity.class);
		intent.putExtra("guestUsername", data.guestUsername);
		intent.putExtra("hostUsername", data.hostUsername);
		intent.putExtra("guestNickname", data.guestNickname);
		intent.putExtra("hostNickname", data.hostNickname);
		intent.putExtra("guestAvatarUrl", data.guestAvatarUrl);
		intent.putExtra("hostAvatarUrl", data.hostAvatarUrl);
		// Null comments are passed on as empty strings.
		intent.putExtra("guestComment",
				data.guestComment == null ? "" : data.guestComment);
		intent.putExtra("hostComment",
				data.hostComment == null ? "" : data.hostComment);
		intent.putExtra("guestRating", data.guestRating);
		intent.putExtra("hostRating", data.hostRating);
		intent.putExtra("visitID", data.visitID);
		startActivity(intent);
		AVAnalytics.onEvent(this, "onRateClick");
	}

	/**
	 * EventBus calls this when a LogoutEvent is posted, and it closes the screen.
	 */
	public void onEvent(WTEvents.LogoutEvent event) {
		finish();
	}

	// Starts a pull-to-refresh when there are new messages or no refresh has happened yet.
	@Override
	public void run() {
		if (MessageData.getInstance().getNewMessageCount() != 0
				|| !MessageData.getInstance().isRefreshed()) {
			mPullToRefreshListView.setRefreshing();
			// PullToRefresh 2.1.1 only shows the spinner here: start the refresh as a pull does
			mRefreshListener.onRefresh(mPullToRefreshListView);
		}
	}

	/**
	 * setDatas clears the adapter's saved unfiltered list, and the current filter is then rerun.
	 * Before any menu choice, the list stays unfiltered.
	 */
	private void updateAdapterData(List<ItemData> datas) {
		mMessageAdapter.setDatas(datas);
		if (mFilterConstraint != null) {
			mMessageAdapter.getFilter().filter(mFilterConstraint);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

}

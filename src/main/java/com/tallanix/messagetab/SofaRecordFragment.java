/*
 * Shows the user's visit request messages from the MessageData singleton through a MessageAdapter
 * in a pull-to-refresh list, and handles the adapter's accept, reject and rate clicks. Network
 * work runs in AsyncTasks: onStart loads the data, a pull or run() refreshes it, and remove and
 * accept/reject change it on the server. Each success then calls updateAdapterData, which hands
 * MessageData's current list to the adapter and re-applies the filter chosen in the options menu.
 * onResume posts run() 200 ms later, and it starts a refresh only when there are new messages or
 * no refresh has completed.
 */
package com.tallanix.messagetab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.ratingactivity.RatingActivity;
import com.tallanix.resultactivity.ResultActivity;
import com.tallanix.services.MessageData;
import com.tallanix.services.MessageData.ItemData;

import java.util.List;

public class SofaRecordFragment extends ItemFragement implements AdapterView.OnItemLongClickListener, Runnable {
	private PullToRefreshListView mPullToRefreshListView;
	private MessageAdapter mMessageAdapter;
	private ProgressDialog mProgressDialog;
	
	/**
	 * The last filter chosen from the menu, null until one is picked; it is kept so that every
	 * data update can filter again.
	 */
	private String mFilterConstraint;
	/**
	 * Kept so that run() can start a refresh by calling the listener directly.
	 */
	private PullToRefreshBase.OnRefreshListener<ListView> mRefreshListener;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.message_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_item, container,
				false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.initPullToRefreshList();
		mMessageAdapter = new MessageAdapter(getActivity(), this);
		this.setListAdapter(mMessageAdapter);
	}


	
	private void initPullToRefreshList() {
		mPullToRefreshListView= (PullToRefreshListView) getActivity().findViewById(R.id.pull_refresh_list);
		
		mPullToRefreshListView.setOnRefreshListener(mRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	new AsyncTask<Void, Void, List<ItemData>>() {

					@Override
					protected List<ItemData> doInBackground(Void... params) {
						// Runs off the UI thread and needs a logged-in user, since the current
						// user is dereferenced.
						MessageData.getInstance().refresh(AVUser.getCurrentUser().getUsername());
						return MessageData.getInstance().getDatas();
					}
            		@Override
            		protected void onPostExecute(java.util.List<ItemData> result) {
            			updateAdapterData(MessageData.getInstance().getDatas());
            			mPullToRefreshListView.onRefreshComplete();
            		};
            	}.execute();
            }
        });
		
		mPullToRefreshListView.getRefreshableView().setOnItemLongClickListener(this);
	}
	
	/**
	 * setDatas discards the adapter's saved unfiltered list, so the last filter runs again on the
	 * new data. Filtering is asynchronous, so the unfiltered rows show until its result arrives.
	 */
	private void updateAdapterData(List<ItemData> datas) {
		mMessageAdapter.setDatas(datas);
		// reset filter
		if(mFilterConstraint != null) {
			mMessageAdapter.getFilter().filter(mFilterConstraint);;
		}
	}
	
	@Override
	public void run() {
		// refresh (with its animation) while there are new messages or no refresh has completed yet
		if(MessageData.getInstance().getNewMessageCount() != 0 || !MessageData.getInstance().isRefreshed()) {
			mPullToRefreshListView.setRefreshing();
			// PullToRefresh 2.1.1 only shows the spinner here: start the refresh as a pull does
			mRefreshListener.onRefresh(mPullToRefreshListView);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.remove_message_text)
		.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The ListView position counts header rows, so they are subtracted to get the
				// adapter index; with one header, position 3 is adapter item 2.
				removeMessage(position - getListView().getHeaderViewsCount());
			}
		}).setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		}).create().show();
		return true;
	}
	
	/**
	 * The item is deleted on the server first. If that throws AVException, the local remove is
	 * skipped and a toast reports the error.
	 */
	protected void removeMessage(final int position) {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.show();
		
		new AsyncTask<Void, Void, Exception>() {

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					ItemData itemData = (ItemData)mMessageAdapter.getItem(position);
					MessageData.getInstance().removeServerMessage(itemData);
					MessageData.getInstance().remove(itemData);
				} catch (AVException e) {
					e.printStackTrace();
					return e;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Exception result) {
				// Results are applied only while the progress dialog is still showing; if it was
				// dismissed first, the list is not updated. removeMessage and dealCouchReq share
				// mProgressDialog, so a later operation replaces the dialog this check reads.
				if(mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if(result != null) {
						Toast.makeText(getActivity(), R.string.error_removing_message, Toast.LENGTH_LONG).show();
					} else {
						updateAdapterData(MessageData.getInstance().getDatas());
					}
				}
			}
			
		}.execute();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Loads the stored data for the current user; the adapter is updated only after
				// this finishes, on the UI thread.
				MessageData.getInstance().load(AVUser.getCurrentUser().getUsername());
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				mPullToRefreshListView.onRefreshComplete();
				updateAdapterData(MessageData.getInstance().getDatas());
			}
		}.execute();
	}
	
	/**
	 * status accepts or rejects the request for data.visitID. The item is then fetched again
	 * so its row shows the new reqStatus.
	 */
	private void dealCouchReq(final long status, final ItemData data) {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.show();
		
		new AsyncTask<Void, Void, AVException>() {

			@Override
			protected AVException doInBackground(Void... params) {
				try {
					// refreshItem runs only if dealCouchReq returns without throwing, so a failed
					// request leaves the local item unchanged.
					MessageData.getInstance().dealCouchReq(status, data.visitID);
					MessageData.getInstance().refreshItem(data.messageID);
				} catch (AVException e) {
					e.printStackTrace();
					return e;
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(AVException result) {
				if(mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if(result == null) {
						updateAdapterData(MessageData.getInstance().getDatas());
						Toast.makeText(getActivity(), R.string.accept_reject_operation_success_text, Toast.LENGTH_LONG).show();
					} else {
						result.printStackTrace();
						Toast.makeText(getActivity(), R.string.error_operating_accept_reject_text, Toast.LENGTH_LONG).show();
					}
				}
			}
		}.execute();
	}
	
	public void onAcceptClick(View view) {
		// getPositionForView maps the clicked button to its row's list position, and the header
		// rows are subtracted to reach the adapter index.
		int index = this.getListView().getPositionForView(view) - this.getListView().getHeaderViewsCount();
		ItemData data = (ItemData)mMessageAdapter.getItem(index);
		
		this.dealCouchReq(Defines.ReqStatus.REQ_STATUS_ACCEPTED, data);
	}
	
	public void onRejectClick(View view) {
		int index = this.getListView().getPositionForView(view) - this.getListView().getHeaderViewsCount();
		ItemData data = (ItemData)mMessageAdapter.getItem(index);
		
		this.dealCouchReq(Defines.ReqStatus.REQ_STATUS_REJECTED, data);
	}
	
	public void onRateClick(View view) {
		// Unlike the accept and reject handlers, this needs no header offset, because
		// ListView.getItemAtPosition takes the list position with headers included.
		int position = this.getListView().getPositionForView(view);
		ItemData data = (ItemData)this.getListView().getItemAtPosition(position);
		
		Intent intent = new Intent(this.getActivity(), RatingActivity.class);
		intent.putExtra("guestUsername", data.guestUsername);
		intent.putExtra("hostUsername", data.hostUsername);
		intent.putExtra("guestNickname", data.guestNickname);
		intent.putExtra("hostNickname", data.hostNickname);
		intent.putExtra("guestAvatarUrl", data.guestAvatarUrl);
		intent.putExtra("hostAvatarUrl", data.hostAvatarUrl);
		// Null comments are sent as empty strings.
		intent.putExtra("guestComment", data.guestComment == null ? "" : data.guestComment);
		intent.putExtra("hostComment", data.hostComment == null ? "" : data.hostComment);
		intent.putExtra("guestRating", data.guestRating);
		intent.putExtra("hostRating", data.hostRating);
		intent.putExtra("visitID", data.visitID);
		this.startActivity(intent);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ItemData data = (ItemData)l.getItemAtPosition(position);
		
		Intent intent = new Intent(this.getActivity(), ResultActivity.class);
		intent.putExtra("messageData", data);
		
		// getItemAtPosition above takes the list position, while getText takes the adapter index,
		// so the header count is subtracted here.
		intent.putExtra("title", this.mMessageAdapter.getText(position - l.getHeaderViewsCount()));
		this.startActivity(intent);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Posting with a 200 ms delay runs run() later on the UI thread, after onResume has
		// returned.
		this.getActivity().getWindow().getDecorView().postDelayed(this, 200);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu choice is stored and applied at once; the method returns true for every item,
		// including ones it does not handle.
		switch(item.getItemId()) {
			case R.id.guestOnly:
				mFilterConstraint = "guest";
				mMessageAdapter.getFilter().filter(mFilterConstraint);
				break;
			case R.id.hostOnly:
				mFilterConstraint = "host";
				mMessageAdapter.getFilter().filter(mFilterConstraint);
				break;
			case R.id.all:
				mFilterConstraint = "all";
				mMessageAdapter.getFilter().filter(mFilterConstraint);
				break;
		}
	    return true;
	}
}

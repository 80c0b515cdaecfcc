/*
 * Lets a user long-press a host point in a list and add it to or remove it from their cloud
 * favorites. onItemLongClick reads the HostPointInfo stored in the item's Location extras and
 * opens a two-entry dialog whose preselected entry depends on whether the local favorites already
 * contain that point. Only a changed choice is passed on to addOrRemoveFavorite. That method shows
 * a progress dialog, runs the cloud call on an AsyncTask and reports success or failure with a
 * toast.
 */
package com.tallanix.nearbyactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.tallanix.HostPointAdapter;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.services.CloudFavoriteWrapper;
import com.tallanix.services.LocalFavoriteData;

public class CommonHostPointLongClickListener implements
		AdapterView.OnItemLongClickListener {

	private Context mContext;
	private HostPointAdapter mHostPointAdapter;
	private ProgressDialog mProgressDialog;

	public CommonHostPointLongClickListener(Context context,
			HostPointAdapter adapter) {
		mContext = context;
		mHostPointAdapter = adapter;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// Adapter items are Location objects that carry the host point in their extras under the
		// key "hostPointInfo".
		Location location = (Location) mHostPointAdapter.getItem(position);
		final HostPointInfo info = (HostPointInfo) location.getExtras().get(
				"hostPointInfo");
		// Index of the dialog entry that starts checked: 0 when the point is already in the local
		// favorites, 1 otherwise.
		int choice = 0;

		if (LocalFavoriteData.getInstance().contains(info)) {
			choice = 0;
		} else {
			choice = 1;
		}
		// Copied into a final local so the anonymous listener below can read it.
		final int choiceTemp = choice;
		new AlertDialog.Builder(mContext)
				.setSingleChoiceItems(
						new String[] {
								mContext.getString(R.string.add_favorite_text),
								mContext.getString(R.string.remove_favorite_text) },
						choice, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Tapping the entry that was already checked only closes the
								// dialog; any other tap adds for index 0 and removes for index 1.
								if (which != choiceTemp) {
									if (which == 0) {
										addOrRemoveFavorite(
												AVUser.getCurrentUser(), info,
												true);
									} else {
										addOrRemoveFavorite(
												AVUser.getCurrentUser(), info,
												false);
									}
								}
								dialog.dismiss();
							}
						}).create().show();
		// Returning true marks the long press as handled.
		return true;
	}

	protected void addOrRemoveFavorite(final AVUser currentUser,
			final HostPointInfo info, final boolean isAdd) {
		// Each call replaces the shared dialog field, which onPostExecute reads later.
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.show();
		new AsyncTask<Void, Void, AVException>() {

			@Override
			protected AVException doInBackground(Void... params) {
				// The exception is returned rather than thrown so that onPostExecute, on the UI
				// thread, can pick the failure toast; null means the cloud call succeeded.
				AVException result = null;
				try {
					if (isAdd) {
						CloudFavoriteWrapper.addFavorite(
								AVUser.getCurrentUser(), info);
					} else {
						CloudFavoriteWrapper.removeFavorite(
								AVUser.getCurrentUser(), info);
					}
				} catch (AVException e) {
					result = e;
					result.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(AVException result) {
				// The outcome is reported only while the dialog is still up; if it was closed some
				// other way, no toast is shown.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if (result == null) {
						if (isAdd) {
							Toast.makeText(mContext,
									R.string.add_favorite_success_text,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mContext,
									R.string.remove_favorite_success_text,
									Toast.LENGTH_LONG).show();
						}
					} else {
						if (isAdd) {
							Toast.makeText(mContext,
									R.string.add_favorite_failed_text,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(mContext,
									R.string.remove_favorite_failed_text,
									Toast.LENGTH_LONG).show();
						}

					}
				}

			}
		}.execute();
	}
}

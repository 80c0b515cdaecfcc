/*
 * Shows the signed-in user's profile screen: nickname, username, avatar, two rating views and an
 * identity-verification button, plus buttons that open related screens. onCreate fills the views
 * from the current user. It then starts three background lookups, each of which updates its own
 * view in onPostExecute. A background index is restored from shared preferences in onCreate and
 * written back in onStop. Logout saves the user, posts a LogoutEvent over EventBus and finishes.
 * This activity is registered on EventBus from onCreate to onDestroy, so its own onEvent also
 * receives that event.
 */
package com.tallanix.mineactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.aboutusactivity.AboutusActivity;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.events.WTEvents;
import com.tallanix.guesthosthistoryactivity.GuestHostHistoryActivity;
import com.tallanix.identityverifyactivity.IdentityVerifyActivity;
import com.tallanix.mapactivity.RatingView;
import com.tallanix.profileactivity.ProfileActivity;
import com.tallanix.utils.CloudUtils;

import de.greenrobot.event.EventBus;

public class MineActivity extends SherlockActivity implements DialogInterface.OnClickListener {

	private TextView mNickNameTV;
	private TextView mUserNameTV;

	private RatingView mHostPointRV;
	private RatingView mGuestPointRV;

	private SharedPreferences mSp;

	/**
	 * Candidate backgrounds for the avatar button. mRandom indexes this array, so a stored index
	 * must lie in 0..5.
	 */
	private int[] mDrawables = { R.drawable.mine_background1, R.drawable.mine_background2,
			R.drawable.mine_background3, R.drawable.mine_background4, R.drawable.mine_background5,
			R.drawable.mine_background6 };
	/**
	 * Current index into mDrawables, persisted under "array_index" in the "mine_background"
	 * preferences.
	 */
	private int mRandom;
	private ImageView mAvatarIV;
	private Button mAvatarBtn;
	/**
	 * Created only when logout is confirmed, so it stays null until then, which is why onEvent
	 * checks it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mSp = getSharedPreferences("mine_background", Context.MODE_PRIVATE);

		mNickNameTV = (TextView) findViewById(R.id.nicknameTextView);
		mUserNameTV = (TextView) findViewById(R.id.usernameTextView);
		mHostPointRV = (RatingView) findViewById(R.id.host_point_star);
		mGuestPointRV = (RatingView) findViewById(R.id.guest_point_star);
		mAvatarIV = (ImageView) findViewById(R.id.avatarImageView);
		mAvatarBtn = (Button) findViewById(R.id.avatarButton);

		// On first launch there is no stored index, so it defaults to 0 and the first background
		// is used until the user taps to change it.
		mRandom = mSp.getInt("array_index", 0);
		mAvatarBtn.setBackgroundResource(mDrawables[mRandom]);
		loadAvatarImage();
		// Precondition: a user is signed in, since the current user is dereferenced here without a
		// check.
		WTUser user = AVUser.getCurrentUser(WTUser.class);
		mNickNameTV.setText(user.getNickname());
		mUserNameTV.setText(getString(R.string.username_text) + user.getUsername());
		// The three lookups return at once; their results are applied later on the UI thread, so
		// the views briefly show their initial state.
		getIdVerifyStatus();
		getHostPoints();
		getGuestPoints();

		String key = "justregistered";
		// On first run the key is absent, so the profile screen opens once and the flag is then
		// committed; later launches find the key and skip this.
		if (!getSharedPreferences(key, Context.MODE_PRIVATE).contains(key)) {
			startProfileActivity();
			getSharedPreferences(key, Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
		}

		// Registered last and unregistered in onDestroy; while registered, every posted
		// LogoutEvent reaches onEvent.
		EventBus.getDefault().register(this);
	}

	/**
	 * Dispatches by view id; any id not listed falls to default and does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatarImageView:
			startProfileActivity();
			break;
		case R.id.avatarButton:
			setRandomImage();
			break;
		case R.id.hostRateButton:
			startHostHistoryActivity();
			break;
		case R.id.guestRateButton:
			startGuestHistoryActivity();
			break;
		case R.id.myalbumbutton:
			startMyAlbumActivity();
			break;
		case R.id.identityButton:
			startIdentityVerifyActivity();
			break;
		case R.id.aboutusButton:
			startAboutUsActivity();
			break;
		case R.id.exitButton:
			logout();
			break;
		default:
			break;
		}
	}

	private void startMyAlbumActivity() {
		Intent intent = new Intent(this, MyAlbumActivity.class);
		startActivity(intent);
	}

	/**
	 * The cloud query runs off the UI thread, and the button is updated in onPostExecute. The
	 * returned 0 is a constant, not the status. If the query throws, the result stays unverified,
	 * so the button stays enabled and verification can be started.
	 */
	private int getIdVerifyStatus() {
		new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				int result = Defines.IdVerifyStatus.ID_UNVERIFY;
				// get status
				AVQuery<AVUser> query = AVUser.getQuery().whereEqualTo("username", params[0]);
				try {
					WTUser user = WTUser.cast(query.getFirst(), WTUser.class);
					result = user.getIdentityVerificationStatus();
				} catch (AVException e) {
					e.printStackTrace();
				}
				return result;
			}

			protected void onPostExecute(Integer result) {
				Button idButton = (Button) findViewById(R.id.identityButton);
				// Verified and verifying disable the button. Any other value leaves it enabled so
				// verification can be started.
				switch (result) {
				case Defines.IdVerifyStatus.ID_VERIFIED:
					idButton.setText(R.string.id_verified);
					idButton.setEnabled(false);
					break;
				case Defines.IdVerifyStatus.ID_VERIFING:
					idButton.setText(R.string.id_verifing);
					idButton.setEnabled(false);
					break;
				default:
					break;
				}
			}
		}.execute(AVUser.getCurrentUser(WTUser.class).getUsername());

		return 0;
	}

	/**
	 * Fetches a rating for the current username off the UI thread and shows it in mHostPointRV. An
	 * AVException leaves the shown rating at 0. The returned 0 is a constant, not the rating.
	 */
	private double getHostPoints() {
		new AsyncTask<String, Void, Double>() {
			@Override
			protected Double doInBackground(String... params) {
				double result = 0;
				try {
					result = CloudUtils.getGuestRating(params[0]);
				} catch (AVException e) {
					e.printStackTrace();
				}
				return result;
			}

			protected void onPostExecute(Double result) {
				super.onPostExecute(result);
				mHostPointRV.setRating(result);
				mHostPointRV.displayTextView();
			};
		}.execute(AVUser.getCurrentUser(WTUser.class).getUsername());

		return 0d;
	}
	
	/**
	 * Same pattern as getHostPoints, but the result goes into mGuestPointRV; a failed lookup shows
	 * 0 and the return value is always 0.
	 */
	private double getGuestPoints() {
		new AsyncTask<String, Void, Double>() {
			@Override
			protected Double doInBackground(String... params) {
				double result = 0;
				try {
					result = CloudUtils.getHostRating(params[0]);
				} catch (AVException e) {
					e.printStackTrace();
				}
				return result;
			}

			protected void onPostExecute(Double result) {
				super.onPostExecute(result);
				mGuestPointRV.setRating(result);
				mGuestPointRV.displayTextView();
			};
		}.execute(AVUser.getCurrentUser(WTUser.class).getUsername());

		return 0d;
	}

	private void setRandomImage() {
		int oldRandom = mRandom;
		// Math.random() * 6 lies in [0, 6), so floor gives 0..5; for example 0.53 * 6 = 3.18 gives
		// index 3. If the draw equals the old index it recurses and draws again, so each tap
		// changes the background. The new index is persisted only in onStop.
		mRandom = (int) Math.floor(Math.random() * mDrawables.length);
		if (oldRandom == mRandom)
			setRandomImage();
		else
			mAvatarBtn.setBackgroundResource(mDrawables[mRandom]);
	}

	private void loadAvatarImage() {
		AVFile avatarFile = AVUser.getCurrentUser(WTUser.class).getAvatarFile();
		// A null file or empty URL falls back to the bundled default avatar; otherwise ImageLoader
		// loads the URL into the view.
		if (avatarFile != null && !TextUtils.isEmpty(avatarFile.getUrl())) {
			ImageLoader.getInstance().displayImage(avatarFile.getUrl(), mAvatarIV);
		} else {
			mAvatarIV.setImageResource(R.drawable.default_avatar);
		}
	}

	private void logout() {
		// Both buttons report to this activity's onClick(DialogInterface, int), which acts only on
		// the positive one.
		new AlertDialog.Builder(this).setMessage(R.string.do_you_want_to_logout)
				.setPositiveButton(R.string.yes_text, this).setNegativeButton(R.string.no_text, this).create().show();
	}

	private void startGuestHistoryActivity() {
		Intent intent = new Intent(this, GuestHostHistoryActivity.class);
		// Both history screens receive the same two extras, "type" and "username"; only the type
		// value differs.
		intent.putExtra("type", "guest");
		intent.putExtra("username", AVUser.getCurrentUser().getUsername());
		startActivity(intent);
	}

	private void startHostHistoryActivity() {
		Intent intent = new Intent(this, GuestHostHistoryActivity.class);
		intent.putExtra("username", AVUser.getCurrentUser().getUsername());
		intent.putExtra("type", "host");
		startActivity(intent);
	}

	private void startProfileActivity() {
		Intent intent = new Intent(this, ProfileActivity.class);
		// Started for a result so that onActivityResult can refresh the avatar and nickname when
		// the profile screen returns.
		startActivityForResult(intent, Defines.IntentRequestCode.PROFILE_ACTIVITY);
	}
	
	private void startAboutUsActivity() {
		Intent intent = new Intent(this, AboutusActivity.class);
		startActivity(intent);
	}
	
	private void startIdentityVerifyActivity() {
		Intent intent = new Intent(this, IdentityVerifyActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled result reloads the avatar and nickname from the current user; any other
		// result code leaves the views as they were.
		if (resultCode == RESULT_CANCELED) {
			loadAvatarImage();
			mNickNameTV.setText(AVUser.getCurrentUser(WTUser.class).getNickname());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Returns true for every item; only Home acts, closing this screen.
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the chosen background index each time the screen leaves view, so the next onCreate
		// restores it.
		mSp.edit().putInt("array_index", mRandom).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A negative answer does nothing here; the dialog just closes.
		if (which == AlertDialog.BUTTON_POSITIVE) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.show();
			WTUser user = AVUser.getCurrentUser(WTUser.class);
			
			user.setInstallationId("");
			// The installation id is cleared on the user record and saved in the background; the
			// rest of the logout runs in the save callback.
			user.saveInBackground(new SaveCallback() {
				@Override
				public void done(AVException e) {
					// Skips the rest if the progress dialog is no longer showing, for example
					// after onEvent has already closed it for another LogoutEvent.
					if(mProgressDialog.isShowing()) {
						// The username is read here, before AVUser.logOut() below clears the
						// current user.
						WTEvents.LogoutEvent event = new WTEvents.LogoutEvent().setUsername(AVUser.getCurrentUser().getUsername());
						// This post also reaches this activity's own onEvent, which dismisses the
						// progress dialog and finishes.
						EventBus.getDefault().post(event);
						
						AVUser.logOut();
						Toast.makeText(MineActivity.this, R.string.logout_success_text, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
			
		}
	}
	
	/**
	 * EventBus calls this by its method name for every posted LogoutEvent. It closes the progress
	 * dialog, which only this screen's own logout creates (a logout push has none), and this screen.
	 */
	public void onEvent(WTEvents.LogoutEvent event) {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The analytics pause and resume calls are paired with the activity's lifecycle callbacks.
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}

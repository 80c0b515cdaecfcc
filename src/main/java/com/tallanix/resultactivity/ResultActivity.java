/*
 * Shows the other party of a visit request and lets the viewer act on it. onCreate copies the
 * request's fields from a MessageData.ItemData extra. It then builds a list layout whose titles,
 * footer hint and display options depend on the viewer's role and the request status. Next,
 * fetchUserInfo loads the peer's profile and rating in the background and fills the adapter. The
 * viewer counts as the guest only when the signed-in username equals the guest username; otherwise
 * the guest is the peer. Accept and reject update the request through MessageData, rating opens
 * RatingActivity, and the chat menu item opens a conversation with peerUsername, or login when
 * nobody is signed in.
 */
package com.tallanix.resultactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.UserInfoAdapter;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.service.chat.ConvManager;
import com.tallanix.chat.ui.activity.ChatActivity;
import com.tallanix.chat.util.Utils;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.ratingactivity.RatingActivity;
import com.tallanix.services.MessageData;
import com.tallanix.utils.CloudUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ResultActivity extends SherlockActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private String mGuestUsername;
	private String mHostUsername;
	/**
	 * Username of the other party, set in fetchUserInfo before its task starts; used for chat and
	 * passed to ChatActivity.
	 */
	private String peerUsername;
	private String mVisitID;
	/**
	 * Compared against the Defines.ReqStatus constants to pick the footer text and display
	 * options.
	 */
	private long mReqStatus;
	private String mMessage;
	private boolean mIsVisitDone;
	private double mHostRating;
	private double mGuestRating;
	private String mHostComment;
	private String mGuestComment;
	private String mHostAvatarUrl;
	private String mGuestAvatarUrl;
	private String mHostNickname;
	private String mGuestNickname;

	private UserInfoAdapter mUserInfoAdapter;
	/**
	 * Peer account loaded by the background query; it stays null until that query returns and is
	 * registered with CacheService when chat opens.
	 */
	private AVUser mUser;
	private ProgressDialog mProgressDialog;
	private ResultUserInfoLayout mUserInfoLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "messageData" extra must be present, since every request field below is read from
		// it.
		final MessageData.ItemData messageData = (MessageData.ItemData) getIntent().getSerializableExtra("messageData");
		mGuestUsername = messageData.guestUsername;
		mHostUsername = messageData.hostUsername;
		mMessage = messageData.requestMessage;
		mReqStatus = messageData.reqStatus;
		mIsVisitDone = messageData.done;
		mHostRating = messageData.hostRating;
		mGuestRating = messageData.guestRating;
		mHostComment = messageData.hostComment;
		mGuestComment = messageData.guestComment;
		mHostAvatarUrl = messageData.hostAvatarUrl;
		mGuestAvatarUrl = messageData.guestAvatarUrl;
		mHostNickname = messageData.hostNickname;
		mGuestNickname = messageData.guestNickname;
		mVisitID = messageData.visitID;
		// initContentView reads the fields set above (status, message, comments, nicknames), so
		// they must be assigned first.
		initContentView();
		setContentView(mUserInfoLayout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		// Runs after the layout exists because its result fills mUserInfoAdapter.
		fetchUserInfo();
	}

	private void initContentView() {
		mUserInfoLayout = new ResultUserInfoLayout(this);
		mUserInfoAdapter = new UserInfoAdapter(this);
		// Twenty titles whose order must match the data built in onPostExecute. The rating title
		// follows the viewer's role: a guest viewer sees the host-rating title.
		mUserInfoAdapter
				.setTitles(new int[] { R.string.avatar_title,
						R.string.nickname_title, R.string.sex_title,
						R.string.age_title, R.string.we_chat_title,
						R.string.phone_title, R.string.email_title,
						R.string.introduction_title, R.string.location_title,
						R.string.last_login_title,R.string.idverify_status_title,
						currentUserIsGuest() ? R.string.host_rating_title
								: R.string.guest_rating_title,
						R.string.status_title, R.string.warm_shower_title,
						R.string.max_guests_title, R.string.laundry_title,
						R.string.storage_title, R.string.bed_title,
						R.string.couch_title, R.string.camping_title });

		// The groups hold 10, 2 and 8 layouts, 20 in all. In title order, the first row (the
		// avatar) gets the image layout and the twelfth row (the rating) gets the rating-view
		// layout.
		mUserInfoAdapter.setLayoutResources(new int[][] {
				{ R.layout.user_info_image_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout },
				{ R.layout.user_info_text_item_layout,
						R.layout.user_info_ratingview_item_layout },
				{ R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout,
						R.layout.user_info_text_item_layout } });
		mUserInfoLayout.setUserInfoAdapter(mUserInfoAdapter);
		mUserInfoLayout.setFooterMessage(mMessage);
		// Picks the viewer's own comment, the guest's or the host's. A signed-out viewer takes the
		// host branch, because isGuest returns false for null.
		String myComment = "";
		if (isGuest(AVUser.getCurrentUser())) {
			myComment = mGuestComment;
		} else {
			myComment = mHostComment;
		}
		String rateText = "";
		if (!TextUtils.isEmpty(myComment)) {
			rateText = getString(R.string.look_comment);
		} else {
			rateText = getString(R.string.rate_text);
		}
		// The hint names the other party: their nickname, or their username when the nickname is
		// empty. That name replaces "%s" in the status text.
		if (isGuest(AVUser.getCurrentUser())) {
			String replacement = null;
			if (TextUtils.isEmpty(mHostNickname)) {
				replacement = mHostUsername;
			} else {
				replacement = mHostNickname;
			}
			// The pending, accepted and rejected statuses pick their texts. Any other value sets no
			// footer hint and no display options.
			if (mReqStatus == Defines.ReqStatus.REQ_STATUS_MSG_SENT) {
				mUserInfoLayout
						.setFooterHint(getString(R.string.your_message_sent_text)
								.replace("%s", replacement));
				mUserInfoLayout.setDisplayOptions(false, mIsVisitDone,
						rateText);
			} else if (mReqStatus == Defines.ReqStatus.REQ_STATUS_ACCEPTED) {
				mUserInfoLayout
						.setFooterHint(getString(R.string.your_request_accepted_text)
								.replace("%s", replacement));
				mUserInfoLayout.setDisplayOptions(false, mIsVisitDone,
						rateText);
			} else if (mReqStatus == Defines.ReqStatus.REQ_STATUS_REJECTED) {
				mUserInfoLayout
						.setFooterHint(getString(R.string.your_request_rejected_text)
								.replace("%s", replacement));
				mUserInfoLayout.setDisplayOptions(false, mIsVisitDone,
						rateText);
			}
		} else {
			String replacement = null;
			if (TextUtils.isEmpty(mGuestNickname)) {
				replacement = mGuestUsername;
			} else {
				replacement = mGuestNickname;
			}
			if (mReqStatus == Defines.ReqStatus.REQ_STATUS_MSG_SENT) {
				mUserInfoLayout
						.setFooterHint(getString(R.string.request_pending_text)
								.replace("%s", replacement));
				// Only a host viewing a pending request passes true and false here. Every other
				// handled case passes false and mIsVisitDone.
				mUserInfoLayout.setDisplayOptions(true, false, rateText);
			} else if (mReqStatus == Defines.ReqStatus.REQ_STATUS_ACCEPTED) {
				mUserInfoLayout
						.setFooterHint(getString(R.string.you_accepted_request_text)
								.replace("%s", replacement));
				mUserInfoLayout.setDisplayOptions(false, mIsVisitDone,
						rateText);
			} else if (mReqStatus == Defines.ReqStatus.REQ_STATUS_REJECTED) {
				mUserInfoLayout
						.setFooterHint(getString(R.string.you_rejected_request_text)
								.replace("%s", replacement));
				mUserInfoLayout.setDisplayOptions(false, mIsVisitDone,
						rateText);
			}
		}
		// Clicks and long clicks on the rows both go to UserInfoItemClickHandler through the
		// methods of this class.
		mUserInfoLayout.getListView().setOnItemClickListener(this);
		mUserInfoLayout.getListView().setOnItemLongClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		// The sendChat item comes from sofarecord_menu, inflated in onCreateOptionsMenu.
		case R.id.sendChat:
			onSendChatItemClick(item);
			break;
		}
		return true;
	}

	private void onSendChatItemClick(MenuItem item) {
		if (AVUser.getCurrentUser() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			// onActivityResult acts only on the rating request, so returning from login does not
			// open the chat by itself.
			startActivityForResult(intent, 205);
		} else {
			// peerUsername is set before the fetch starts, so the chat works before its query returns.
			goByUserId(this, peerUsername);
		}
	}

	public void goByUserId(final Activity from, String userId) {
		// The spinner is dismissed in the callback whatever the outcome. The chat opens only when
		// Utils.filterException accepts the error value.
		final android.app.ProgressDialog dialog = Utils.showSpinnerDialog(from);
		ConvManager.getInstance().fetchConvWithUserId(
				userId, new AVIMConversationCreatedCallback() {
					@Override
					public void done(AVIMConversation conv, AVException e) {
						dialog.dismiss();
						if (Utils.filterException(e)) {
							goByConv(from, conv);
						}
					}
				});
	}

	public void goByConv(final Context from, final AVIMConversation conv) {
		// Registers the conversation and the peer account with CacheService before ChatActivity
		// starts, and passes it the conversation id and peerUsername.
		CacheService.registerConv(conv);
		Intent intent = new Intent(from, ChatActivity.class);
		intent.putExtra("convid", conv.getConversationId());
		intent.putExtra("username", peerUsername);
		CacheService.registerUser(mUser);
		from.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.sofarecord_menu, menu);
		return true;
	}

	private void fetchUserInfo() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
		// Runs the user query and rating lookup off the UI thread; params[0] is the peer username
		// chosen at the end of this method.
		AsyncTask<String, Void, FetchResult> task = new AsyncTask<String, Void, FetchResult>() {

			@Override
			protected FetchResult doInBackground(String... params) {
				FetchResult result = new FetchResult();
				AVQuery<AVUser> query = new AVQuery<AVUser>("_User");
				query.whereEqualTo("username", params[0]);
				try {
					// Runs the same username query twice: the first result is kept as the AVUser
					// for chat, and the second is cast to WTUser for display.
					mUser = query.getFirst();
					result.user = WTUser.cast(query.getFirst(), WTUser.class);
					// A guest viewer gets getGuestRating for the peer's username; anyone else gets
					// getHostRating.
					if (currentUserIsGuest()) {
						result.rating = CloudUtils.getGuestRating(params[0]);
					} else {
						result.rating = CloudUtils.getHostRating(params[0]);
					}
					result.exception = null;
				} catch (AVException e) {
					e.printStackTrace();
					result.user = null;
					result.rating = 0.0d;
					result.exception = e;
				}
				return result;
			}

			@Override
			protected void onPostExecute(FetchResult result) {
				// The UI is updated only while the progress dialog is still showing; otherwise the
				// result is dropped.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if (result.exception != null) {
						Toast.makeText(ResultActivity.this,
								R.string.something_wrong, Toast.LENGTH_LONG)
								.show();
					} else if (result.user != null) {
						ArrayList<Object> datas = new ArrayList<Object>();
						String avatarUrl;
						String avatarFullSizeUrl;
						// When there is no avatar file, both URLs become the default_avatar
						// resource id written as a decimal string.
						if (TextUtils.isEmpty(getAvatarUrl(result.user))) {
							avatarUrl = String
									.valueOf(R.drawable.default_avatar);
							avatarFullSizeUrl = avatarUrl;
						} else {
							avatarUrl = getAvatarUrl(result.user);
							avatarFullSizeUrl = getAvatarFullSizeUrl(result.user);
						}
						String nickname = result.user.getNickname();
						String sexStr = getSexText(result.user);
						String age = getAgeText(result.user);
						String verifyStatus = getIdVerifyStatus(result.user);
						String weChat = result.user.getWeChat();
						String phone = result.user.getMobilePhoneNumber();
						String email = result.user.getEmail();
						String introduction = result.user.getIntroduction();
						String location = result.user.getLocationDescription();
						String lastLogin = getLastLoginText(result.user);
						// the avatar row takes the thumbnail and full-size URLs as one entry
						Collections.addAll(datas,
								new String[] { avatarUrl, avatarFullSizeUrl },
								nickname, sexStr,age, weChat, phone, email,
								introduction, location, lastLogin,verifyStatus);
						// The rating and the status text fill the twelfth and thirteenth rows.
						Collections.addAll(datas, result.rating,
								getStatusText(result.user));
						// Amenity rows are added only when the user accepts guests, so the list
						// has 13 entries without them and 20 with them; beds comes before couch to
						// match the title order.
						if (result.user.getAcceptGuests()) {
							String warmShower = getYesNoText(result.user
									.getWarmShower());
							String maxGuests = WTUser.maxGuestValueToEntry(
									result.user.getMaxGuests(),
									ResultActivity.this);
							String laundry = getYesNoText(result.user
									.getLaundary());
							String storage = getYesNoText(result.user
									.getStorage());
							String couch = getYesNoText(result.user.getCouch());
							String beds = getYesNoText(result.user.getBeds());
							String camping = getYesNoText(result.user.getCamping());
							Collections.addAll(datas, warmShower, maxGuests,
									laundry, storage, beds, couch, camping);
						}
						// The signed-in state is checked when the data arrives, not when the
						// screen opened.
						mUserInfoAdapter.setUserLoggedIn(AVUser
								.getCurrentUser() != null);
						mUserInfoAdapter.setDatas(datas);
					}
				}
			}
		};
		// A guest viewer's peer is the host; a host or signed-out viewer's peer is the guest.
		// peerUsername is set before execute so the chat can open before the query returns.
		final AVUser user = AVUser.getCurrentUser();
		if (isGuest(user)) {
			peerUsername = mHostUsername;
			task.execute(new String[] { mHostUsername });
		} else {
			peerUsername = mGuestUsername;
			task.execute(new String[] { mGuestUsername });
		}
	}

	private String getIdVerifyStatus(WTUser user){
		String resultStrin = "";
		// Any status other than the three handled here returns the empty string, leaving the row
		// blank.
		switch (user.getIdentityVerificationStatus()) {
			case Defines.IdVerifyStatus.ID_VERIFIED:
				//验证通过
				resultStrin = getString(R.string.idverify_status_yes);
				break;
			case Defines.IdVerifyStatus.ID_VERIFING:
			case Defines.IdVerifyStatus.ID_UNVERIFY: 
				//验证过但是没有通过验证
				resultStrin = getString(R.string.idverify_status_no);
				break;
			default:
				//没有进行验证只给默认值
				break;
		}
		return resultStrin;
	}
	
	/**
	 * Shows only the largest whole unit, with division truncating. For example, 9 days and 5 hours
	 * gives 1 week, and 50 minutes gives 50 minutes. Any gap under a minute, including a last
	 * login later than now, gives the within-one-minute text.
	 */
	private String getLastLoginText(WTUser user) {
		Date now = new Date();
		long rangeMillis = now.getTime() - user.getLastLogin();
		long rangeSeconds = rangeMillis / 1000;
		long rangeMinutes = rangeSeconds / 60;
		long rangeHours = rangeMinutes / 60;
		long rangeDays = rangeHours / 24;
		long rangeWeeks = rangeDays / 7;

		if (rangeWeeks > 0) {
			return getString(R.string.weeks_ago_text_format).replace("%s",
					Long.toString(rangeWeeks));
		} else if (rangeDays > 0) {
			return getString(R.string.days_ago_text_format).replace("%s",
					Long.toString(rangeDays));
		} else if (rangeHours > 0) {
			return getString(R.string.hours_ago_text_format).replace("%s",
					Long.toString(rangeHours));
		} else if (rangeMinutes > 0) {
			return getString(R.string.minutes_ago_text_format).replace("%s",
					Long.toString(rangeMinutes));
		} else {
			return getString(R.string.within_one_minute_text);
		}
	}

	private String getYesNoText(boolean b) {
		return b ? getString(R.string.yes_text) : getString(R.string.no_text);
	}

	/**
	 * Maps the boolean to the yes or no resource text used by the amenity rows.
	 */
	private String getSexText(WTUser user) {
		// Any value other than SEX_MALE shows as female.
		return user.getSex() == WTUser.SEX_MALE ? getString(R.string.male_text)
				: getString(R.string.female_text);
	}

	private String getAgeText(WTUser user) {
		return Integer.toString(new Date().getYear() - user.getBirth());
	}

	private String getStatusText(WTUser user) {
		return user.getAcceptGuests() ? getString(R.string.available_text)
				: getString(R.string.nonavailable_text);
	}

	private String getAvatarFullSizeUrl(WTUser user) {
		return user.getAvatarFile() == null ? "" : user.getAvatarFile()
				.getUrl();
	}

	/**
	 * Requests a 100 by 100 thumbnail. The empty string for a missing avatar file is what
	 * onPostExecute tests to fall back to the default image.
	 */
	private String getAvatarUrl(WTUser user) {
		return user.getAvatarFile() == null ? "" : user.getAvatarFile()
				.getThumbnailUrl(true, 100, 100);
	}

	/**
	 * Same test as currentUserIsGuest, but for the user passed in; null means not the guest.
	 */
	private boolean isGuest(AVUser currentUser) {
		return currentUser == null ? false : currentUser.getUsername().equals(
				mGuestUsername);
	}

	public void onAcceptClick(View view) {
		dealCouchReq(Defines.ReqStatus.REQ_STATUS_ACCEPTED, mVisitID);
		AVAnalytics.onEvent(this, "AccpetGuestBig", "dealCouchReq");
	}

	public void onRejectClick(View view) {
		dealCouchReq(Defines.ReqStatus.REQ_STATUS_REJECTED, mVisitID);
		AVAnalytics.onEvent(this, "RejectGuestBig", "dealCouchReq");
	}

	/**
	 * In the background, writes the new status for visitID through MessageData and then clears its
	 * refreshed flag. On success the screen shows a toast and closes; on error it stays open with
	 * an error toast.
	 */
	private void dealCouchReq(final long status, final String visitID) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();

		new AsyncTask<Void, Void, AVException>() {
			@Override
			protected AVException doInBackground(Void... params) {
				AVException result = null;
				try {
					MessageData.getInstance().dealCouchReq(status, visitID);
					MessageData.getInstance().setRefreshedStatus(false);
					result = null;
				} catch (AVException e) {
					result = e;
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(AVException e) {
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					if (e == null) {
						Toast.makeText(ResultActivity.this,
								R.string.accept_reject_operation_success_text,
								Toast.LENGTH_LONG).show();
						finish();
					} else {
						e.printStackTrace();
						Toast.makeText(ResultActivity.this,
								R.string.error_operating_accept_reject_text,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}.execute();
	}

	/**
	 * Null comments are sent as empty strings; the other values are passed as they are.
	 */
	public void onRateButtonClick(View view) {
		Intent intent = new Intent(this, RatingActivity.class);
		intent.putExtra("guestUsername", mGuestUsername);
		intent.putExtra("hostUsername", mHostUsername);
		intent.putExtra("guestNickname", mGuestNickname);
		intent.putExtra("hostNickname", mHostNickname);
		intent.putExtra("guestAvatarUrl", mGuestAvatarUrl);
		intent.putExtra("hostAvatarUrl", mHostAvatarUrl);
		intent.putExtra("guestComment", mGuestComment == null ? "" : mGuestComment);
		intent.putExtra("hostComment", mHostComment == null ? "" : mHostComment);
		intent.putExtra("guestRating", mGuestRating);
		intent.putExtra("hostRating", mHostRating);
		intent.putExtra("visitID", mVisitID);
		// A RESULT_OK from rating closes this screen too.
		startActivityForResult(intent, Defines.IntentRequestCode.RATING_ACTIVITY);
	}

	/**
	 * Carries either the user and rating or the exception from the background thread to
	 * onPostExecute.
	 */
	private static class FetchResult {
		WTUser user;
		double rating;
		AVException exception;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Builds the same parameters as onItemLongClick; what each row does is decided by
		// UserInfoItemClickHandler.
		UserInfoItemClickHandler.Params params = new UserInfoItemClickHandler.Params();
		params.clickedView = view;
		params.activity = this;
		params.guestUsername = mGuestUsername;
		params.hostUsername = mHostUsername;
		params.lookerIsGuest = currentUserIsGuest();
		UserInfoItemClickHandler.handleClick(params);
	}

	private boolean currentUserIsGuest() {
		AVUser user = AVUser.getCurrentUser();
		return user == null ? false : user.getUsername().equals(
				mGuestUsername);
	}

	/**
	 * Only a RESULT_OK from RATING_ACTIVITY closes the screen; every other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Defines.IntentRequestCode.RATING_ACTIVITY
				&& resultCode == Activity.RESULT_OK) {
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		UserInfoItemClickHandler.Params params = new UserInfoItemClickHandler.Params();
		params.clickedView = view;
		params.activity = this;
		params.guestUsername = mGuestUsername;
		params.hostUsername = mHostUsername;
		params.lookerIsGuest = currentUserIsGuest();
		// The handler's return value tells the list whether the long click was consumed.
		return UserInfoItemClickHandler.handleLongClick(params);
	}
	@Override
	protected void onPause() {
		super.onPause();
        // Paired with AVAnalytics.onResume so the analytics session follows the screen's
        // visibility.
        AVAnalytics.onPause(this);	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        AVAnalytics.onResume(this);	
	}
}

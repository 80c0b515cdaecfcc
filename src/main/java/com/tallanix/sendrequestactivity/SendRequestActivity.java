/*
 * Shows another user's profile card, lets the viewer send that user a captcha-checked visit
 * request, and offers chat, favorite, navigation and report actions from the menu. The intent's
 * "classname" extra picks the mode: map mode reads a HostPointInfo, while the other mode reads a
 * nickname and username and hides the user button. fetchUserInfo starts the profile load, and the
 * result comes back through EventBus to onEvent, which fills the list adapter and sets mHostUser.
 * A ViewFlipper swaps between the profile list (child 0) and the message editor (child 1), and the
 * favorite menu item's visibility follows that page. Each onStart fetches a new captcha, and its
 * expected answer is kept in mCaptchaNum for the local check before the cloud call.
 */
package com.tallanix.sendrequestactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.UserInfoAdapter;
import com.tallanix.basictypes.HostPointInfo;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.service.chat.ConvManager;
import com.tallanix.chat.ui.activity.ChatActivity;
import com.tallanix.chat.util.Utils;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.mapactivity.MapActivity;
import com.tallanix.preferences.EditTextActivity;
import com.tallanix.resultactivity.UserInfoItemClickHandler;
import com.tallanix.services.CloudFavoriteWrapper;
import com.tallanix.services.LocalFavoriteData;
import com.tallanix.services.MessageData;
import com.tallanix.utils.ChatEvent;
import com.tallanix.utils.GetChatData;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SendRequestActivity extends SherlockActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Host user delivered by onEvent; it stays null until the profile event arrives, and chat and
	 * list clicks read it.
	 */
	private AVUser mHostUser;
	
	private UserInfoAdapter mUserInfoAdapter;
	private ViewFlipper mViewFlipper;
	private InputMethodManager mIMM;
	/**
	 * The favorite menu item, assigned only in onCreateOptionsMenu and reused by
	 * updateMenuItemTitle.
	 */
	private MenuItem mMenuItem;
	private Button mUserButton;

	/**
	 * Expected captcha answer from the last "getCaptcha" reply; it is reset to "????" while a new
	 * captcha loads.
	 */
	protected String mCaptchaNum;
	private ImageView mCaptchaImageView;
	private ProgressDialog mProgressDialog;
	
	private String mHostUsername;
	private String mHostNickname;
	private HostPointInfo mHostPointInfo;
	/**
	 * Mode chosen from the "classname" extra, compared against CLASS_MAP_ACTIVITY and
	 * CLASS_OTHER_ACTIVITY.
	 */
	private int calssType;
	private ArrayList<Object> arrayList;

	/**
	 * Registers the conversation and the host user in CacheService before ChatActivity starts,
	 * then passes the conversation id and host username as extras.
	 */
	public void goByConv(Context activity, AVIMConversation conv) {
	  CacheService.registerConv(conv);
	  Intent intent = new Intent(activity, ChatActivity.class);
	  intent.putExtra("convid", conv.getConversationId());
	  intent.putExtra("username", mHostUsername);
	  CacheService.registerUser(mHostUser);
	  activity.startActivity(intent);
	}
	
	@Override  
    protected void onStop() {  
        super.onStop();  
        // Pairs with the register call in onStart, so ChatEvents are handled only while the
        // activity is started.
        EventBus.getDefault().unregister(this);  
    }  
	
	/**
	 * Shows a spinner while ConvManager fetches or creates the conversation, and dismisses it in
	 * the callback whether or not the fetch failed; it opens the chat only when
	 * Utils.filterException accepts the error value.
	 */
	public void goByUserId(final Activity activity, String userId) {
	  final android.app.ProgressDialog dialog = Utils.showSpinnerDialog(activity);
	  ConvManager.getInstance()
	      .fetchConvWithUserId(userId, new AVIMConversationCreatedCallback() {

	        @Override
	        public void done(AVIMConversation conversation, AVException e) {
	          dialog.dismiss();
	          if (Utils.filterException(e)) {
	            goByConv(activity, conversation);
	          }
	        }
	      });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// In map mode, Up on the profile page cancels and finishes, but on the editor page
				// it only returns to the profile page and toggles the keyboard that
				// onSendRequestButtonClick showed.
				if(calssType == Defines.ChatMsgEventType.CLASS_MAP_ACTIVITY){
					if(mViewFlipper.getDisplayedChild() == USER_INFO_INDEX){
						setResult(RESULT_CANCELED);
						finish();
					}else{
						mViewFlipper.setDisplayedChild(USER_INFO_INDEX);
						mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						updateMenuItemTitle(mMenuItem);
					}
				}else{
					finish();
				}
				break;
			case R.id.sendChat:
				// When no one is logged in, the chat item does nothing. Viewing your own card
				// gives a toast, a user without a nickname is sent to login for request 205, and
				// anyone else opens the chat.
				WTUser user = AVUser.getCurrentUser(WTUser.class);
				if(user != null){
					String minUser = user.getNickname();
					if(minUser != null && user.getUsername().equals(mHostUsername)){
						Toast.makeText(SendRequestActivity.this, "不能", Toast.LENGTH_SHORT).show();
					}else{
						if(minUser == null){
							Intent intent = new Intent(this, LoginActivity.class);
							startActivityForResult(intent, 205);
						}else{
							onSendChatItemClick(item);
						}
					}
				}
				break;
			case R.id.navigateMap:
				onStartNavigationActivity();
				break;
			case R.id.addFavorite:
				onFavoriteItemClick(item);
				break;
			case R.id.report:
				// The report text is typed in EditTextActivity and handled on return in
				// onActivityResult under REQUEST_CODE_REPORT.
				Intent i = new Intent(this,EditTextActivity.class);
				i.putExtra("confirmText", getString(R.string.send_report_info_text));
				startActivityForResult(i, Defines.IntentRequestCode.REQUEST_CODE_REPORT);
				break;
		}
		return true;
	}
	
	private void onFavoriteItemClick(final MenuItem item) {
		// Ignores taps while a dialog is already showing, so one add or remove runs at a time.
		if(!(mProgressDialog != null && mProgressDialog.isShowing())){
			mProgressDialog = new com.tallanix.ProgressDialog(this);
			mProgressDialog.show();
			// The direction is fixed from the local favorite cache before the task starts: a point
			// not yet in the cache is added, and one already in it is removed.
			final boolean isAdd = !LocalFavoriteData.getInstance().contains(mHostPointInfo);
			new AsyncTask<Void, Void, AVException>(){
				@Override
				protected AVException doInBackground(Void... params) {
					try {
						if(isAdd){
							CloudFavoriteWrapper.addFavorite(AVUser.getCurrentUser(), mHostPointInfo);
						}else{
							CloudFavoriteWrapper.removeFavorite(AVUser.getCurrentUser(), mHostPointInfo);
						}
					} catch (AVException e) {
						e.printStackTrace();
						return e;
					}
					return null;
				}
				@Override
				protected void onPostExecute(AVException result) {
					// Acts only if the dialog is still showing. The same failure text is shown for
					// both a failed add and a failed remove.
					if(mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
						if(result == null){
							if(isAdd){
								Toast.makeText(SendRequestActivity.this, R.string.add_favorite_success_text, Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(SendRequestActivity.this, R.string.remove_favorite_success_text, Toast.LENGTH_LONG).show();
							}
							updateMenuItemTitle(mMenuItem);
						}else{
							Toast.makeText(SendRequestActivity.this, R.string.add_favorite_failed_text, Toast.LENGTH_LONG).show();
						}
					}
				}
			}.execute();
		}
	}
	
	/**
	 * Passes the host username as the user id for the conversation lookup.
	 */
	private void onSendChatItemClick(MenuItem item) {
		goByUserId(this, mHostUsername);
	}


	private void onStartNavigationActivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder
				.setSingleChoiceItems(new String[]{getString(R.string.baidu_text),getString(R.string.gaode_text)}, -1, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choice 0 starts the first map app listed and any other choice starts the
						// second; both go through the static MapActivity.ctx.
						if(which == 0){
							MapActivity.ctx.startBaiduMap();
						}else{
							MapActivity.ctx.startGaode();
						}
						dialog.dismiss();
					}
				})
				.create();
		alertDialog.show();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.send_request_menu, menu);
		String username = mHostUsername;
		// Returning false when no one is logged in keeps the menu from being shown at all.
		if(AVUser.getCurrentUser() == null){
			return false;
		}else{
			WTUser user = AVUser.getCurrentUser(WTUser.class);
			mMenuItem = menu.findItem(R.id.addFavorite);
			//if it is the user's own card, the chat and favorite items should be invisible 
			if(username.equals(user.getUsername())){
				MenuItem item = menu.findItem(R.id.sendChat);
				mMenuItem.setVisible(false);
				item.setVisible(false);
			}
			// In the other mode the favorite item is always hidden; in map mode its icon, title
			// and visibility come from updateMenuItemTitle.
			if(calssType == Defines.ChatMsgEventType.CLASS_OTHER_ACTIVITY){
				mMenuItem.setVisible(false);
			}else{
				updateMenuItemTitle(mMenuItem);
			}
		}
		
		return true;
	}
	
	/**
	 * Does nothing when logged out or on your own card. Otherwise it loads the favorite cache on
	 * this thread if needed, sets the add or remove icon and title in map mode only, and shows the
	 * item only while the profile page is displayed.
	 */
	private void updateMenuItemTitle(MenuItem menuItem) {
		String username = mHostUsername;
		WTUser user = AVUser.getCurrentUser(WTUser.class);
		if(user != null && !username.equals(user.getUsername())){
			if(!LocalFavoriteData.getInstance().isLoaded()){
				LocalFavoriteData.getInstance().load();
			}
			if(calssType == Defines.ChatMsgEventType.CLASS_MAP_ACTIVITY){
				menuItem.setIcon(LocalFavoriteData.getInstance().contains(mHostPointInfo) ? R.drawable.remove_favor_icon : R.drawable.add_favor_icon);
				menuItem.setTitle(LocalFavoriteData.getInstance().contains(mHostPointInfo) ? R.string.remove_favorite_text : R.string.add_favorite_text);
			}
			menuItem.setVisible(mViewFlipper.getDisplayedChild() == USER_INFO_INDEX);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initContentView must run first because it creates the ViewFlipper that becomes the
		// content view, and findViewById works only after that.
		initContentView();
		setContentView(mViewFlipper);
		mUserButton = (Button)findViewById(R.id.user_info_button);
		mIMM = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// The field's own value (0 at this point) is the default when the extra is missing.
		calssType = getIntent().getIntExtra("classname", calssType);
		
		if(calssType == Defines.ChatMsgEventType.CLASS_MAP_ACTIVITY){
			mHostPointInfo = (HostPointInfo) getIntent().getSerializableExtra("hostPointInfo");
			mHostNickname = mHostPointInfo.getNickname();
			mHostUsername = mHostPointInfo.getUsername();
			getSupportActionBar().setTitle(mHostPointInfo.getTitle());
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Both modes load the profile through fetchUserInfo; the data arrives later in
			// onEvent.
			fetchUserInfo();
		}else if(calssType == Defines.ChatMsgEventType.CLASS_OTHER_ACTIVITY){
			mHostNickname = getIntent().getStringExtra("nickname");
			mHostUsername = getIntent().getStringExtra("username");
			getSupportActionBar().setTitle(mHostNickname);
			mUserButton.setVisibility(View.GONE);
			fetchUserInfo();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus.getDefault().register(this);
		// Loads the favorite cache and the current user's messages off the main thread, then
		// requests a new captcha for this start.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				LocalFavoriteData.getInstance().load();
				AVUser user = AVUser.getCurrentUser();
				if(user != null){
					MessageData.getInstance().load(user.getUsername());
				}
				return null;
			}
		}.execute();
		
		onRefreshClick(findViewById(R.id.refresh));
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
		// When returning to the editor page, the keyboard toggle is posted 200 ms later on the
		// decor view instead of being run at once.
		if(mViewFlipper.getDisplayedChild() == EDIT_MESSAGE_INDEX){
			getWindow().getDecorView().postDelayed(new Runnable() {
	    		
	    		@Override
	    		public void run() {
	    			mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	    		}
	    	}, 200);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
		// Saves the favorite cache in the background each time the activity pauses, so adds and
		// removes made here are written back.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				LocalFavoriteData.getInstance().save();
				return null;
			}
		}.execute();
	}
	
	private void initContentView() {
		mViewFlipper = new ViewFlipper(this);
		mUserInfoAdapter = new UserInfoAdapter(this);
		// The titles array has 22 entries. The three layout groups below hold 10, 3 and 9 entries,
		// also 22 in all, and read in order the two rating layouts fall at entries 12 and 13,
		// where the host and guest rating titles sit.
		mUserInfoAdapter.setTitles(new int[]{
				R.string.avatar_title,R.string.nickname_title,
				R.string.sex_title, R.string.age_title, R.string.we_chat_title, 
				R.string.phone_title, R.string.email_title, R.string.introduction_title,
				R.string.location_title, R.string.last_login_title, R.string.idverify_status_title, 
				
				R.string.host_rating_title, R.string.guest_rating_title, 
				R.string.status_title, R.string.warm_shower_title, R.string.max_guests_title, 
				R.string.laundry_title, R.string.storage_title, R.string.bed_title, 
				R.string.couch_title, R.string.camping_title, R.string.remark_title
		});
		mUserInfoAdapter.setLayoutResources(new int[][]{
				{R.layout.user_info_image_item_layout, R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, 
				R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, 
				R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, 
				R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout},
				{R.layout.user_info_text_item_layout, R.layout.user_info_ratingview_item_layout, R.layout.user_info_ratingview_item_layout},
				{R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, 
				R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, 
				R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout, R.layout.user_info_text_item_layout}
		});
		// Inflation order sets the flipper children: the profile layout becomes child 0
		// (USER_INFO_INDEX) and the editor becomes child 1 (EDIT_MESSAGE_INDEX).
		getLayoutInflater().inflate(R.layout.user_info_layout, mViewFlipper);
		getLayoutInflater().inflate(R.layout.edit_message_layout, mViewFlipper);
		ListView listView = (ListView)mViewFlipper.findViewById(R.id.listView);
		listView.setAdapter(mUserInfoAdapter);
		mCaptchaImageView = (ImageView)mViewFlipper.findViewById(R.id.captcha);
		mViewFlipper.setDisplayedChild(USER_INFO_INDEX);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private final int USER_INFO_INDEX = 0;
	private final int EDIT_MESSAGE_INDEX = 1;

	/**
	 * Switches to the editor, focuses the message box and opens the keyboard; updateMenuItemTitle
	 * then hides the favorite item because the profile page is no longer shown.
	 */
	public void onSendRequestButtonClick(View view) {
		mViewFlipper.setDisplayedChild(EDIT_MESSAGE_INDEX);
		findViewById(R.id.editText).requestFocus();
		mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		updateMenuItemTitle(mMenuItem);
	}

	/**
	 * A logged-out user is sent to login under request 216, which onActivityResult leaves
	 * unhandled; otherwise the typed message is validated and sent.
	 */
	public void onSendMessageButtonClick(View view) {
		AVUser currentUser = AVUser.getCurrentUser();
		if(currentUser == null){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 216);
		}else{
			String message = ((EditText)findViewById(R.id.editText)).getText().toString();
			if(validateSendRequest(currentUser, mHostUsername, message)){
				sendRequest(currentUser.getUsername(), mHostUsername, message);
			}
		}
	}

	/**
	 * Checks run in order, and the first failing one shows its message and returns false: no user,
	 * a captcha that is empty or not exactly equal to mCaptchaNum, sending to yourself, then an
	 * empty message.
	 */
	private boolean validateSendRequest(AVUser currentUser, String hostUsername, String message) {
		boolean result = false;
		
		EditText captchaEditText = (EditText)findViewById(R.id.captchaEditText);
		String captcha = captchaEditText.getText().toString();
		if(currentUser == null){
			new AlertDialog.Builder(this)
				.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SendRequestActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.no_text, null)
				.setMessage(R.string.you_must_login)
				.create()
				.show();
		}else if(TextUtils.isEmpty(captcha) || !captcha.equals(mCaptchaNum)){
			Toast.makeText(this, R.string.wrong_captcha_text, Toast.LENGTH_LONG).show();
		}else if(currentUser.getUsername().equals(hostUsername)){
			Toast.makeText(this, R.string.cannot_send_request_to_yourself, Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(message)){
			Toast.makeText(this, R.string.cannot_send_empty_message, Toast.LENGTH_LONG).show();
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	 * Calls the "sendVisitRequest" cloud function with the guest and host usernames and the
	 * message. The callback acts only if the progress dialog is still showing.
	 */
	private void sendRequest(String guest, String host, String message) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.show();
		
		java.util.Map<String,Object> params = new java.util.HashMap<String,Object>();
		params.put("guestUsername", guest);
		params.put("hostUsername", host);
		params.put("message", message);
		AVCloud.callFunctionInBackground("sendVisitRequest", params, new FunctionCallback<String>() {
		  public void done(String string, AVException e) {
		    if(mProgressDialog.isShowing()){
		  		mProgressDialog.dismiss();
		    	if(e != null){
		    		e.printStackTrace();
		      	showErrorToast();
		          }else if(!string.matches("OK:visitID:[0-9a-z]{24,24}")){
		      	// any other reply holds the seconds to wait before the next request
		      	showFreqToast(Integer.valueOf(string));
		          }else{
		  			// On success the activity finishes, a toast is shown and MessageData's
		  			// refreshed flag is cleared.
		  			SendRequestActivity.this.finish();
		  			showSuccessToast();
		  			MessageData.getInstance().setRefreshedStatus(false);
		          }
		  	}
		  }
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void showFreqToast(int seconds) {
		// Rounds the wait up to whole minutes: 61 seconds gives (61+59)/60 = 2, 60 gives 1, and 0
		// gives 0.
		Toast.makeText(SendRequestActivity.this, getString(R.string.send_request_too_freq, (seconds + 59) / 60), Toast.LENGTH_LONG).show();
	}

	protected void showSuccessToast() {
		Toast.makeText(SendRequestActivity.this, R.string.send_request_success, Toast.LENGTH_LONG).show();
	}

	protected void showErrorToast() {
		Toast.makeText(SendRequestActivity.this, R.string.something_wrong, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onBackPressed() {
		// Back leaves the activity only from the profile page; from the editor it returns to the
		// profile page, and the menu item is updated either way.
		if(mViewFlipper.getDisplayedChild() == USER_INFO_INDEX){
			super.onBackPressed();
		}else{
			mViewFlipper.setDisplayedChild(USER_INFO_INDEX);
		}
		updateMenuItemTitle(mMenuItem);
	}

	private void fetchUserInfo(){
		// The result is published as a ChatEvent tagged CLASS_SENDREQUEST_ACTIVITY, which is the
		// tag onEvent filters on.
		GetChatData result = new GetChatData(mHostUsername, this, Defines.ChatMsgEventType.CLASS_SENDREQUEST_ACTIVITY);
		result.fetchUserInfo();
	}

	private String getIdVerifyStatus(WTUser user) {
		String resultStrin = "";
		// Verified maps to the yes text, while verifying and unverified both map to the no text;
		// any other status leaves the empty string.
		switch (user.getIdentityVerificationStatus()) {
			case Defines.IdVerifyStatus.ID_VERIFIED:
				resultStrin = getString(R.string.idverify_status_yes);
				break;
			case Defines.IdVerifyStatus.ID_VERIFING:
			case Defines.IdVerifyStatus.ID_UNVERIFY:
				resultStrin = getString(R.string.idverify_status_no);
				break;
		}
		return resultStrin;
	}
	
	/**
	 * Builds a row map with a placeholder "text", a "loginText" that holds the phone number only
	 * when the user allows it to be shown (empty otherwise), and a login intent under "object".
	 */
	private Object getPhoneData(FetchResult result) {
		Map<String, Object> data = new HashMap<String, Object>();
		
		data.put("text", getString(R.string.visible_after_login));
		if(result.user.getDisplayPhoneNum()){
			data.put("loginText", result.user.getMobilePhoneNumber());
		}else{
			data.put("loginText", "");
		}
		Intent object= new Intent(this, LoginActivity.class);
		data.put("object", object);
		return data;
	}
	
	private Map<String, Object> getRatingData(FetchResult result) {
		Map<String, Object> ratingData = new HashMap<String, Object>();
		ratingData.put("text", result.rating);
		ratingData.put("object", new Intent(this, LoginActivity.class));
		return ratingData;
	}
	
	private String getLastLoginText(WTUser user) {
		// All units are truncated and the largest nonzero one is used. For example, a login 90
		// minutes ago gives minutes=90, hours=1, days=0, weeks=0, so the hours format is shown
		// with "1". The number is put in by replacing "%s", not by String.format.
		long minutes = (new Date().getTime() - user.getLastLogin()) / 1000 / 60, hours = minutes / 60, days = hours / 24, weeks = days / 7;
		return weeks > 0 ?
				getString(R.string.weeks_ago_text_format).replace("%s", Long.toString(weeks)) : 
					days > 0 ?
					getString(R.string.days_ago_text_format).replace("%s", Long.toString(days)) : 
						hours > 0 ? 
						getString(R.string.hours_ago_text_format).replace("%s", Long.toString(hours)) : 
							minutes > 0 ? 
							getString(R.string.minutes_ago_text_format).replace("%s", Long.toString(minutes)) : 
								getString(R.string.within_one_minute_text);
	}
	
	private String getYesNoText(boolean b) {
		return b ? getString(R.string.yes_text) : getString(R.string.no_text);
	}

	private String getSexText(WTUser user) {
		// Any value other than SEX_MALE shows the female text.
		return user.getSex() == WTUser.SEX_MALE ? getString(R.string.male_text) : getString(R.string.female_text);
	}

	private String getAgeText(WTUser user) {
		// Date.getYear() returns the year minus 1900, so the difference is an age in years only if
		// getBirth is stored on the same base.
		return Integer.toString((new Date().getYear() - user.getBirth()));
	}

	private String getStatusText(WTUser user) {
		return user.getAcceptGuests() ? getString(R.string.available_text) : getString(R.string.nonavailable_text);
	}

	private String getAvatarFullSizeUrl(WTUser user) {
		// Both avatar getters return an empty string when the user has no avatar file; the
		// thumbnail is requested at 100 by 100.
		return user.getAvatarFile() != null ? user.getAvatarFile().getUrl() : "";
	}

	private String getAvatarUrl(WTUser user) {
		return user.getAvatarFile() != null ? user.getAvatarFile().getThumbnailUrl(true, 100, 100) : "";
	}

	public void onRefreshClick(final View view) {
		// Cancels any pending load into the captcha view so that an older image cannot land after
		// the new one. The trigger view stays unclickable until the reply arrives, which stops
		// requests from overlapping.
		ImageLoader.getInstance().cancelDisplayTask(mCaptchaImageView);
		mCaptchaNum = "????";
		view.setClickable(false);
		java.util.Map<String,Object> params = new java.util.HashMap<String,Object>();
		AVCloud.callFunctionInBackground("getCaptcha", params, new FunctionCallback<Map<String, Object>>() {

		  public void done(Map<String, Object> result, AVException e) {
			  // Only a null result counts as failure. On success the image is shown with memory
			  // and disk caching off, so each captcha is fetched fresh, and its answer replaces
			  // the placeholder.
			  if(result == null){
				  view.setClickable(true);
				  showErrorToast();
			  }else{
				  ImageLoader.getInstance().displayImage((String)result.get("url"), mCaptchaImageView, new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(false).build());
				  mCaptchaNum = (String)result.get("num");
				  view.setClickable(true);
			  }
		  }
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Logged-out viewers pass a null guest username. The viewer is always marked as the guest,
		// and the handler decides what the tapped row does.
		AVUser currentUser = AVUser.getCurrentUser();
		
		UserInfoItemClickHandler.Params params = new UserInfoItemClickHandler.Params();
		params.clickedView = view;
		params.activity = this;
		params.guestUsername = currentUser != null ? currentUser.getUsername() : null;
		params.hostUsername = mHostUser.getUsername();
		params.lookerIsGuest = true;
		UserInfoItemClickHandler.handleClick(params );
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		AVUser currentUser = AVUser.getCurrentUser();
		
		UserInfoItemClickHandler.Params params = new UserInfoItemClickHandler.Params();
		params.clickedView = view;
		params.activity = this;
		params.guestUsername = currentUser != null ? currentUser.getUsername() : null;
		params.hostUsername = mHostUser.getUsername();
		params.lookerIsGuest = true;
		return UserInfoItemClickHandler.handleLongClick(params);
	}
	
	/**
	 * Holder for a fetched user, their rating and any fetch error, read by getPhoneData and
	 * getRatingData.
	 */
	private static class FetchResult{
		WTUser user;
		double rating;
		AVException exception;
	}
	 
	/**
	 * Calls the "reportUser" cloud function. On success it finishes and shows the same success
	 * toast and MessageData reset as a sent visit request.
	 */
	private void sendReport(String user, String bereporter,String result){
		java.util.Map<String,Object> params = new java.util.HashMap<String,Object>();
		params.put("reporter", user);
		params.put("beReporter", bereporter);
		params.put("content", result);
		AVCloud.callFunctionInBackground("reportUser", params, new FunctionCallback<String>() {
		  public void done(String string, AVException e) {
			if(e != null){
			  e.printStackTrace();
			  showErrorToast();
			}else{
			  SendRequestActivity.this.finish();
			  showSuccessToast();
			  MessageData.getInstance().setRefreshedStatus(false);
			}
		  }
		});
	}
	
	
	/**
	 * Same order of checks as validateSendRequest, but without the captcha step.
	 */
	private boolean checkReport(AVUser currentUser, String hostUsername, String message) {
		boolean result = false;
		if(currentUser == null){
			new AlertDialog.Builder(this)
				.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(SendRequestActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.no_text, null)
				.setMessage(R.string.you_must_login)
				.create()
				.show();
		}else if(currentUser.getUsername().equals(hostUsername)){
			Toast.makeText(this, R.string.cannot_send_request_to_yourself, Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(message)){
			Toast.makeText(this, R.string.cannot_send_empty_message, Toast.LENGTH_LONG).show();
		}else{
			result = true;
		}
		return result;
	}
	@SuppressWarnings("unchecked")
	public void onEvent(ChatEvent  chatEvent){
		if(chatEvent.getClasseTyepe() == Defines.ChatMsgEventType.CLASS_SENDREQUEST_ACTIVITY){
			arrayList = chatEvent.getArrayList();
			mHostUser = chatEvent.getmUser();
		    mUserInfoAdapter.setUserLoggedIn(AVUser.getCurrentUser() != null);
		    mUserInfoAdapter.setDatas(arrayList);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a login, the adapter's logged-in flag is updated and, when a user is now present,
		// that user's messages load in the background.
		if(requestCode == Defines.IntentRequestCode.LOGIN_ACTIVITY){
			final AVUser user = AVUser.getCurrentUser();
			mUserInfoAdapter.setUserLoggedIn(user != null);
			if(user != null){
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						MessageData.getInstance().load(user.getUsername());
						return null;
					}
					
				}.execute();
			}
			
		}else if(216 == requestCode){
			
		
		}else if(requestCode == Defines.IntentRequestCode.REQUEST_CODE_REPORT){
			AVUser user = AVUser.getCurrentUser();
			if(user != null){
				String currentusernameString =user.getUsername();
				// A report is sent only in map mode and only when the editor returned extras; its
				// "text" extra is the report content and the host is the one reported.
				if(calssType == Defines.ChatMsgEventType.CLASS_MAP_ACTIVITY && data != null && data.getExtras() != null){
					String bereporter = mHostUsername;
					String result = data.getExtras().getString("text");
					if(checkReport(user, bereporter, result)){
						sendReport(currentusernameString, bereporter, result);
					}
				}
			}
		}
	}
	
}

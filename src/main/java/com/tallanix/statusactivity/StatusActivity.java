/*
 * Shows one status on a detail screen. A header holds the author, text, location, up to nine
 * pictures and the like and comment counts, all read from an AlbumData extra, and the comments are
 * listed below it. On create, the comments are fetched once on a worker thread and handed to the
 * adapter on the UI thread. New comments arrive as MessageEvents through EventBus, are saved on a
 * worker thread and then appended. Likes change the count and icon at once and undo the change if
 * the cloud call fails. Leaving through home returns the counts and liked state, while deleting
 * the status returns RESULT_OK with its id.
 */
package com.tallanix.statusactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.AVStatus;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FunctionCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tallanix.Defines;
import com.tallanix.ImageActivity;
import com.tallanix.R;
import com.tallanix.chat.util.RespondPopupWnd;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.discoveractivity.MessageEvent;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.sendrequestactivity.SendRequestActivity;
import com.tallanix.services.AlbumData;
import com.tallanix.services.CircleImageView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatusActivity extends SherlockActivity implements
		android.view.View.OnClickListener {

	/**
	 * Static, so every instance shares it; replyComment sets it to false when the status itself is
	 * commented on.
	 */
	public static Boolean mIsReply = true;
	private TextView mDatetextView;
	private TextView mContenttextView;
	private TextView mLocationTextView;
	private TextView mNicknameTextView;
	private PullToRefreshListView mPullToRefreshListView;
	private LayoutInflater mInflater;
	private LinearLayout mHeaderView;
	private LinearLayout mLikeLinearLayout;
	private LinearLayout mBrowserLinearLayout;
	private LinearLayout mCommentLinearLayout;
	private ImageView mCommentView;
	private TextView mCommentTextView;
	private TextView mLikeTextView;
	private ImageView mLikeView;
	/**
	 * Like and comment counts as shown on screen; they change locally and go back to the caller
	 * when leaving through home.
	 */
	private Long mLike;
	private Long mComment;
	private String mLocation;

	private StatusAdapter mTalkAdapt;
	/**
	 * The adapter copies this list, so rows added later go through the adapter and never appear
	 * here.
	 */
	private List<CommentRow> mList = new ArrayList<CommentRow>();
	private String mAvatarUrl;
	private CircleImageView avatarimageview;
	private ImageView[] mImageViews;
	private AlbumData mAlbumData;
	private String mNickName;
	private String mDateTime;
	private String mContentText;
	private String[] mImgUrl;
	private WTUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration comes first so that posted comments are received; onDestroy unregisters so
		// the bus stops holding the finished activity.
		EventBus.getDefault().register(this);
		setContentView(R.layout.talk_about_detail);

		getSupportActionBar().setTitle(R.string.details);

		// init must run before the steps below, because it builds mHeaderView, mImageViews and the
		// click targets, and reads the AlbumData extra.
		init();

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.talk_about_listviews);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		View mHeaderView1 = mInflater.inflate(R.layout.talk_about_detail_header,
				mPullToRefreshListView.getRefreshableView(), false);
		mPullToRefreshListView.getRefreshableView().addHeaderView(mHeaderView1);
		// Added as not selectable, so a tap on the status header is not handled as a list item
		// click.
		mPullToRefreshListView.getRefreshableView().addHeaderView(mHeaderView,null,false);

		// Null when nobody is logged in; postLike reads it again after a login.
		user = AVUser.getCurrentUser(WTUser.class);

		mTalkAdapt = new StatusAdapter(this, mList,user,mAlbumData);
		mPullToRefreshListView.getRefreshableView().setAdapter(mTalkAdapt);

		// The nine thumbnails, three rows of three, that init collects.
		for (int i = 0; i < 9; i++) {
			mImageViews[i].setOnClickListener(this);
		}

		mBrowserLinearLayout.setOnClickListener(this);
		mLikeLinearLayout.setOnClickListener(this);
		mCommentLinearLayout.setOnClickListener(this);

		// Loads the comments once; pulling to refresh is disabled above.
		initPullToRefresh();
	}

	/**
	 * Requires the "AlbumData" extra, whose fields are read directly, and fills the header views
	 * from it.
	 */
	private void init() {

		mInflater = LayoutInflater.from(this);
		mHeaderView = (LinearLayout) mInflater.inflate(
				R.layout.talk_about_header, null);

		// The order is fixed: indexes 0-2 are the first row, 3-5 the second and 6-8 the third, and
		// getImage depends on these indexes.
		mImageViews = new ImageView[] {
				(ImageView) mHeaderView.findViewById(R.id.images_layout1)
						.findViewById(R.id.image1),
				(ImageView) mHeaderView.findViewById(R.id.images_layout1)
						.findViewById(R.id.image2),
				(ImageView) mHeaderView.findViewById(R.id.images_layout1)
						.findViewById(R.id.image3),
				(ImageView) mHeaderView.findViewById(R.id.images_layout2)
						.findViewById(R.id.image1),
				(ImageView) mHeaderView.findViewById(R.id.images_layout2)
						.findViewById(R.id.image2),
				(ImageView) mHeaderView.findViewById(R.id.images_layout2)
						.findViewById(R.id.image3),
				(ImageView) mHeaderView.findViewById(R.id.images_layout3)
						.findViewById(R.id.image1),
				(ImageView) mHeaderView.findViewById(R.id.images_layout3)
						.findViewById(R.id.image2),
				(ImageView) mHeaderView.findViewById(R.id.images_layout3)
						.findViewById(R.id.image3), };

		mBrowserLinearLayout = (LinearLayout) mHeaderView
				.findViewById(R.id.talk_browserLinearLayout);
		mLikeLinearLayout = (LinearLayout) mHeaderView
				.findViewById(R.id.talk_likeLinearLayout);
		mCommentLinearLayout = (LinearLayout) mHeaderView
				.findViewById(R.id.talk_commentLinearLayout);
		mCommentView = (ImageView) mHeaderView.findViewById(R.id.talk_commentView);
		mLikeView = (ImageView) mHeaderView.findViewById(R.id.talk_likeView);
		mLocationTextView = (TextView) mHeaderView.findViewById(R.id.talk_locationTextView);
		mNicknameTextView = (TextView) mHeaderView.findViewById(R.id.talk_nicknameTextView);

		mCommentTextView = (TextView)mHeaderView.findViewById(R.id.talk_commentTextView);
		mDatetextView = (TextView) mHeaderView.findViewById(R.id.talk_datetextView);
		mLikeTextView = (TextView) mHeaderView.findViewById(R.id.talk_likeTextView);

		avatarimageview = (CircleImageView) mHeaderView.findViewById(R.id.talk_avatarImageView);
		avatarimageview.setOnClickListener(this);
		mContenttextView = (TextView) mHeaderView.findViewById(R.id.talk_contenttextView);
		mAlbumData = (AlbumData) getIntent().getSerializableExtra("AlbumData");
		mAvatarUrl = mAlbumData.mAvatarUrl;
		mNickName = mAlbumData.mNickName;
		mDateTime = mAlbumData.mDateTime;
		mContentText = mAlbumData.mContent;
		mImgUrl = mAlbumData.mImgUrl;
		mLike = mAlbumData.mLikeCount;
		mLocation = mAlbumData.mLocation;
		mComment = mAlbumData.mContentCount;

		mLocationTextView.setText(mLocation);

		// mComment and mLike are Long, so toString needs them to be non-null.
		mCommentTextView.setText(mComment.toString());
		mDatetextView.setText(mDateTime);
		mNicknameTextView.setText(mNickName);
		mLikeTextView.setText(mLike.toString());
		mContenttextView.setText(mContentText);

		// The filled icon means the viewer already likes the status.
		mLikeView.setImageResource(mAlbumData.isLiked ? R.drawable.like_press
				: R.drawable.like);

		loadAvatarImage(mAvatarUrl, avatarimageview);
		getImage();
	}
	/**
	 * Converts dp to pixels and rounds to the nearest whole value: 7 dp at density 1.5 is 10.5,
	 * plus 0.5 gives 11.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * mImgUrl holds picture URLs up to its first null; empty views stay as the layout defines
	 * them.
	 */
	private void getImage() {
		int length = mImgUrl.length;

		// With exactly one picture, the first view wraps its content up to the screen size instead
		// of taking a grid cell. The test reads mImgUrl[1], so the array needs at least two slots.
		if (mImgUrl[0] != null && mImgUrl[1] == null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();

			ViewGroup.LayoutParams lp = mImageViews[0].getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mImageViews[0].setLayoutParams(lp);
			mImageViews[0].setMaxWidth(width);
			mImageViews[0].setMaxHeight(height);

			loadAvatarImage(mImgUrl[0], mImageViews[0]);
			mImageViews[0].setVisibility(View.VISIBLE);
			// The tag keeps the URL that getBigPicture sends on for the full-size view.
			mImageViews[0].setTag(mImgUrl[0]);
			mImageViews[0].setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			// With several pictures, each URL loads into its grid slot until the first null.
			for (int i = 0; i < length; i++) {
				if (mImgUrl[i] == null) {
					break;
				} else {
					loadAvatarImage(mImgUrl[i], mImageViews[i]);
					mImageViews[i].setVisibility(View.VISIBLE);
					mImageViews[i].setTag(mImgUrl[i]);
					mImageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Once any picture lands in a row, all three views of that row are shown. For
					// example, four URLs fill 0-3 and also show 4 and 5, which get no image.
					if (i >= 3 && i <= 5) {
						mImageViews[3].setVisibility(View.VISIBLE);
						mImageViews[4].setVisibility(View.VISIBLE);
						mImageViews[5].setVisibility(View.VISIBLE);
					} else if (i >= 6) {
						mImageViews[6].setVisibility(View.VISIBLE);
						mImageViews[7].setVisibility(View.VISIBLE);
						mImageViews[8].setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	/**
	 * save() blocks, so it runs on a worker thread. The new row and the comment count are then
	 * updated on the UI thread, or a toast tells that the comment was not saved.
	 */
	public void onEvent(MessageEvent event) {
		// Copied into finals so that the worker and UI runnables can read them.
		final String message = event.message;
		final String statusObj = event.mObjId;
		final String nickName = event.mNickname;
		Thread thrad = new Thread(new Runnable() {

			@Override
			public void run() {
				// Saved with the text, the current user as source, the parent status id and the
				// nickname being replied to.
				StatusCommentItem comment = new StatusCommentItem();
				comment.put("text", message);
				comment.put("source", AVUser.getCurrentUser());
				comment.put("parentStatusId", statusObj);
				comment.put("nickName", nickName);
				try {
					// On failure the stack trace is printed and the object gets no objectId, which
					// the UI step checks.
					comment.save();
				} catch (AVException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (comment.getObjectId() == null) {
							Toast.makeText(StatusActivity.this, R.string.save_failed_text, Toast.LENGTH_SHORT).show();
							return;
						}
						// This row has no date, so the adapter shows an empty date for it.
						CommentRow row=new CommentRow();
						row.mUser=AVUser.cast(AVUser.getCurrentUser(), WTUser.class);
						row.mText=message;
						row.mIsReply=event.mIsReply;
						row.mNickname=event.mNickname;
						mComment++;
						mCommentTextView.setText(String.valueOf(mComment));
						// setDate skips rows whose text is null.
						mTalkAdapt.setDate(row);
					}
				});
			}
		});
		thrad.start();
	}

	/**
	 * A null or empty URL shows the default avatar. Otherwise ImageLoader loads the image into the
	 * view, which also serves the status pictures.
	 */
	private void loadAvatarImage(String avatarUrl, ImageView avatarImageView) {
		if (!TextUtils.isEmpty(avatarUrl)) {
			ImageLoader.getInstance().displayImage(avatarUrl, avatarImageView);
		} else {
			avatarImageView.setImageResource(R.drawable.default_avatar);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete item appears only when the logged-in username matches the status owner's;
		// otherwise the menu stays empty.
		if (AVUser.getCurrentUser() == null || !AVUser.getCurrentUser().getUsername().equals(mAlbumData.mUsername)) {
			return true;
		} else {
			getSupportMenuInflater().inflate(R.menu.status_menu, menu);
			return true;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Passes the updated counts and liked state back to the caller.
		case android.R.id.home:
			Intent it = new Intent();
			it.putExtra("statusObjId",
					mAlbumData.mStatusObjId);
			it.putExtra("commentcount",mComment);
			it.putExtra("likecount",mLike);
			it.putExtra("isliked",mAlbumData.isLiked);
			// RESULT_CANCELED still carries the updated counts and liked state as extras.
			setResult(RESULT_CANCELED, it);
			finish();
			break;
		// Present only when onCreateOptionsMenu inflated status_menu.
		case R.id.delete:
			deleteStatus();
			break;
		default:
			break;
		}
		return true;
	}

	private void deleteStatus() {
		// On success the callback finishes with RESULT_OK and the status id; on failure the screen
		// stays and shows a toast.
		AVStatus.deleteStatusWithIDInBackgroud(mAlbumData.mStatusObjId, new DeleteCallback() {

			@Override
			public void done(AVException ave) {
				if (ave != null) {
					Toast.makeText(StatusActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent it = new Intent();
				it.putExtra("statusObjId",
						mAlbumData.mStatusObjId);
				setResult(RESULT_OK, it);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

	}

	/**
	 * Also called by the adapter when a commenter's avatar is tapped.
	 */
	public void startSendRequestActivity(String nickName,String username) {

		Intent intent = new Intent(this, SendRequestActivity.class);
		intent.putExtra("nickname", nickName);
		intent.putExtra("username", username);
		intent.putExtra("classname", Defines.ChatMsgEventType.CLASS_OTHER_ACTIVITY);
		startActivity(intent);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.talk_commentLinearLayout:
			replyComment();
			break;
		case R.id.talk_likeLinearLayout:
			postLike();
			break;
		case R.id.talk_avatarImageView:
			startSendRequestActivity(mAlbumData.mNickName,mAlbumData.mUsername);
			break;
		// Each of the three image rows reuses these ids, so all nine thumbnails reach
		// getBigPicture.
		case R.id.image1:
		case R.id.image2:
		case R.id.image3:
			getBigPicture(v);
			break;
		default:
			break;
		}
	}

	/**
	 * Comments on the status itself and passes false and no name. The adapter's reply to a row
	 * passes true and the author's name.
	 */
	private void replyComment() {

		if (determineLogin()) {
			RespondPopupWnd customHuiFu = new RespondPopupWnd(this,
					mAlbumData.mStatusObjId, false,null);
			customHuiFu.showAtLocation(findViewById(R.id.talk_commentView),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			mIsReply = false;
		}
	}
	/**
	 * Returns true when logged in. Otherwise it starts LoginActivity with request 200 and returns
	 * false, and callers then do nothing.
	 */
	public boolean determineLogin() {
		boolean isLogin = true;
		if (AVUser.getCurrentUser() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 200);
			isLogin = false;
		}
		return isLogin;
	}

	/**
	 * The count and icon change at once, based on the current isLiked, before the cloud call, and
	 * change back if it fails. For example, count 5 and not liked shows 6 and calls "like".
	 */
	private void postLike() {
		if (determineLogin()) {
			// The user may have logged in from this screen (request 200) since onCreate.
			user = AVUser.getCurrentUser(WTUser.class);
			mLike += mAlbumData.isLiked ? -1 : 1;
			mLikeTextView.setText(mLike.toString());
			mLikeView.setImageResource(mAlbumData.isLiked ? R.drawable.like : R.drawable.like_press);

			String action = mAlbumData.isLiked ? "cancelLike" : "like";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("username", user.getUsername());
			params.put("statusId", mAlbumData.mStatusObjId);
			AVCloud.callFunctionInBackground(action, params,new FunctionCallback<String>() {

				@Override
				public void done(String result, AVException ave) {
					if (ave==null) {
						// Only success flips isLiked, so the next tap chooses the opposite action.
						mAlbumData.isLiked=!mAlbumData.isLiked;
					}else {
						ave.printStackTrace();
						// isLiked has not changed, so this reverses the earlier step: from 6 back
						// to 5 with the empty icon.
						mLike += mAlbumData.isLiked ? 1 : -1;
						mLikeTextView.setText(mLike.toString());
						mLikeView.setImageResource(mAlbumData.isLiked ? R.drawable.like_press : R.drawable.like);
					}
				}
			});
		}
	}
	/**
	 * Sends the picture URL kept in the view's tag to ImageActivity.
	 */
	private void getBigPicture(View v) {
		Intent intent = new Intent(StatusActivity.this,
				ImageActivity.class);
		intent.putExtra("object", v
				.getTag().toString());
		startActivity(intent);
	}

	/**
	 * Fetches the status's comments once on a worker thread and passes them to the adapter on the
	 * UI thread.
	 */
	private void initPullToRefresh() {
		Thread thrad = new Thread(new Runnable() {
			// The worker fills this list, and the UI thread reads it only after the worker has
			// finished adding.
			ArrayList<CommentRow> listReply = new ArrayList<CommentRow>();

			@Override
			public void run() {
				// The StatusComments object with id mCommentsObjId holds the "comments" relation.
				AVQuery<AVObject> query = AVQuery.getQuery("StatusComments");
				query.whereEqualTo("objectId", mAlbumData.mCommentsObjId);
				try {
					AVObject status = query.getFirst();
					// A status without a comments object has no comments.
					AVRelation<AVObject> relation = status != null ? status.getRelation("comments") : null;

					// include("source") fetches each comment's author along with it, so mUser has
					// its fields.
					List<AVObject> commentList = relation != null ? relation.getQuery().include("source").find()
							: new ArrayList<AVObject>();
					for (AVObject comment : commentList) {
						CommentRow reply = new CommentRow();
						StatusCommentItem statusCommentItem = (StatusCommentItem) comment;
						reply.mUser = AVUser.cast(statusCommentItem.getAVUser("source"), WTUser.class);
						reply.mNickname=(String)statusCommentItem.get("nickName");
						reply.mText = (String) statusCommentItem.get("text");
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
						reply.mDate = sdf.format(statusCommentItem.getCreatedAt());
						// A stored nickname marks a reply, and its value is the name being
						// answered.
						reply.mIsReply=reply.mNickname != null;
						listReply.add(reply);
					}
				} catch (AVException e) {
					// On failure, the rows gathered so far, possibly none, are still posted to the
					// adapter.
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mTalkAdapt.addAll(listReply);
					}
				});
			}
		});
		thrad.start();
	}
}

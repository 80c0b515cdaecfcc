/*
 * Shows a feed of public statuses in a pull-to-refresh list, loading five at a time on a
 * background thread and handing each page to HomepageAdapter on the UI thread. Pulling from the
 * top replaces the list, while pulling from the bottom or reaching the last row appends the next
 * page, using the shared mSkipCount offset and the isRefreshing guard. Scrolling down the list
 * hides the action bar and the post button, and scrolling up or returning to the top brings them
 * back, tracked by mIsDowning. Menu and button actions send a logged-out user to LoginActivity
 * first, then retry the original action in onActivityResult. A new-message event changes the
 * message menu icon, so onCreateOptionsMenu must have set mMenu before any such update.
 */
package com.tallanix.homepageactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.AVUser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.service.chat.IM;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.discoveractivity.DiscoverActivity;
import com.tallanix.events.WTEvents;
import com.tallanix.loginactivity.LoginActivity;
import com.tallanix.messagetab.MessageTab;
import com.tallanix.mineactivity.MineActivity;
import com.tallanix.poststatusactivity.PostStatusActivity;
import com.tallanix.sendrequestactivity.SendRequestActivity;
import com.tallanix.services.AlbumData;
import com.tallanix.services.HostPointHistoryData;
import com.tallanix.services.MessageData;
import com.tallanix.statusactivity.StatusActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own list item click handler and pull-to-refresh listener, so one instance
 * drives opening a status, refreshing and paging.
 */
public class HomepageActivity extends SherlockActivity implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, PullToRefreshBase.OnLastItemVisibleListener {
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private ImageButton mPostBtn;
    private Animation rotateAnimationDown;
    private Animation rotateAnimationUp;
    /**
     * Replaced in onCreate by 90% of the system touch slop; for example, a scaled slop of 24 gives
     * 21 pixels a drag must exceed before it counts.
     */
    private int touchSlop = 10;
    /**
     * True while the action bar and post button are hidden; animateHide and animateBack test it so
     * each acts only when the state actually flips.
     */
    private boolean mIsDowning = false;
    private HomepageAdapter mAdapter;
    /**
     * Offset of the last loaded page on the server; it grows by the page size on each append and
     * goes back to 0 on a full refresh.
     */
    private int mSkipCount = 0;
    private long mSinceId = 0;
    /**
     * Set before a query thread starts and cleared in its UI callback, so a pull and a last-row
     * event cannot start two loads together.
     */
    private boolean isRefreshing = false;
    private ProgressDialog mProgressDialog;
    private IM im;
    /**
     * Starts at 0, so the first back press is always far enough from it to show the exit toast.
     */
    private long mBackPressedTimeMillis;
    private long TWO_BACK_CLICKS_INTERVAL_MILLIS = 3000;
    private Menu mMenu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content;
        // overlay mode keeps the list under the bar, so hiding the bar does not resize the list.
        requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage_activity);
        // Registration lets onEvent receive new-message events; onDestroy unregisters the
        // activity.
        EventBus.getDefault().register(this);

        // The chat session is opened only when a user is already logged in; a logged-out start
        // opens none here.
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            // 注册用户到缓存
            CacheService.registerUser(user);
            im = IM.getInstance();
            im.open(user.getUsername());
        }

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.homepagelistView);
        mListView = mPullToRefreshListView.getRefreshableView();
        touchSlop = (int) (ViewConfiguration.get(this).getScaledTouchSlop() * 0.9);
        // BOTH lets the top pull refresh and the bottom pull load more; the end label is set
        // separately from the start label.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.uptorefresh));
        mPullToRefreshListView.setOnRefreshListener(this);
        mPullToRefreshListView.setOnLastItemVisibleListener(this);

        // The header takes list position 0, which is why the touch listener checks for a first
        // visible position above 0 and why onItemClick ignores id -1.
        mListView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.home_page_header, mListView,
                false));
        mPostBtn = (ImageButton) findViewById(R.id.post_btn);
        // A logged-out user goes to login with POSTSTATUS_ACTIVITY, and onActivityResult opens the
        // post screen once login succeeds.
        mPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null) {
                    Intent intent = new Intent(HomepageActivity.this, LoginActivity.class);
                    startActivityForResult(intent, Defines.IntentRequestCode.POSTSTATUS_ACTIVITY);
                } else {
                    Intent intent = new Intent(HomepageActivity.this, PostStatusActivity.class);
                    startActivity(intent);
                }
            }
        });
        rotateAnimationDown = AnimationUtils.loadAnimation(this, R.anim.translate_button_down);
        rotateAnimationUp = AnimationUtils.loadAnimation(this, R.anim.translate_button_up);

        mAdapter = new HomepageAdapter(this);
        mListView.setAdapter(mAdapter);

        // Returns false so the list still scrolls. Movement counts only after the header has
        // scrolled off and only when it goes past touchSlop from the down point, since lastY is
        // set only on ACTION_DOWN. For example, down at 500 and a move to 470 with slop 21 gives a
        // direction of -30 and hides the bar. lastDirection stays 0 during a gesture, so every
        // move past the slop calls animateHide or animateBack, and mIsDowning filters out the
        // repeats.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            float lastY = 0, currentY = 0;
            int lastDirection = 0, currentDirection = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getY();
                        currentY = event.getY();
                        currentDirection = 0;
                        lastDirection = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mListView.getFirstVisiblePosition() > 0) {
                            float tmpCurrentY = event.getY();
                            if (Math.abs(tmpCurrentY - lastY) > touchSlop) {
                                currentY = tmpCurrentY;
                                currentDirection = (int) (currentY - lastY);
                                if (lastDirection != currentDirection) {
                                    if (currentDirection < 0) {
                                        animateHide();
                                    } else {
                                        animateBack();
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        lastDirection = 0;
                        currentDirection = 0;
                        break;
                }
                return false;
            }
        });

        // Forwards both callbacks to mPullToRefreshListView so its own scroll handling, including
        // the last-row detection that reaches onLastItemVisible, keeps working alongside the hide
        // and show logic.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            int lastPosition = 0;
            int state = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                state = scrollState;
                mPullToRefreshListView.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mPullToRefreshListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Reaching the top always brings the bar and button back.
                if (firstVisibleItem == 0) {
                    animateBack();
                }
                if (firstVisibleItem > 0) {
                    // Only a fling moves them, with a larger first position than last time hiding
                    // them and a smaller one showing them.
                    if (firstVisibleItem > lastPosition && state == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        animateHide();
                    }
                    if (firstVisibleItem < lastPosition && state == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        animateBack();
                    }
                }
                lastPosition = firstVisibleItem;
            }
        });
        mListView.setOnItemClickListener(this);

    }

    protected void onResume() {
        super.onResume();
        // Loads only when the adapter is empty, so returning to a filled feed does not refetch.
        // The dialog created here is the one the query callback dismisses.
        if (mAdapter.getCount() == 0) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.show();
            refreshPullRefreshListView(5, false);
        }
    }

    /**
     * Fetches one page of public statuses on a worker thread, because every AVQuery call here
     * blocks, and posts the result to the UI thread. With setMaxID true the page is appended and
     * the skip grows by limit before the query (5, 10, 15 with limit 5); with false the skip
     * resets to 0 and the list is replaced. A failed load keeps the list and the skip it had.
     */
    private void queryStatus(final AVUser user, final int limit, final boolean setMaxID) {
        Thread thread = new Thread(new Runnable() {
            List<AlbumData> listAlbumData = new ArrayList<AlbumData>();

            @Override
            public void run() {
                AVQuery<AVObject> inboxQuery = new AVQuery<AVObject>("_Status");
                inboxQuery.setLimit(limit);
                // Kept so a failed load can put the offset back and the next append asks for the
                // same page again.
                int lastSkipCount = mSkipCount;
                if (setMaxID) {
                    mSkipCount += limit;
                    inboxQuery.setSkip(mSkipCount);
                } else {
                    mSkipCount = 0;
                }

                List<AVObject> parseObjects;
                try {
                    parseObjects = inboxQuery.include("source")
                            .include("images")
                            .whereEqualTo("inboxType", "public")
                            .addDescendingOrder("createdAt")
                            .find();
                    if (parseObjects == null) {
                        return;
                    }
                    for (AVObject ObjItem : parseObjects) {
                        // A status without images gets an empty list, and its size fixes the
                        // length of the AlbumData image URL array.
                        List<Object> imagesList = ObjItem.get("images") == null ? new ArrayList<Object>()
                                : (ArrayList<Object>) ObjItem.get("images");
                        AlbumData data = new AlbumData(imagesList.size());
                        data.mStatusObjId = ObjItem.getObjectId();
                        data.mCommentsObjId = (String) ObjItem.get("commentsId");
                        WTUser user = AVUser.cast((AVUser) ObjItem.get("source"), WTUser.class);
                        // Falls back to the username when the nickname is null or empty.
                        data.mNickName = (user.getNickname() == null || user.getNickname().equals("")) ? user
                                .getUsername() : user.getNickname();
                        data.mUsername = user.getUsername();
                        data.mAvatarUrl = user.getAvatarUrl();
                        data.mSex = user.getSex();
                        data.mContent = (String) ObjItem.get("text");
                        data.mLocation = (String) ObjItem.get("locationText");

                        AVQuery<AVObject> query1 = AVQuery.getQuery("StatusComments");
                        query1.whereEqualTo("objectId", data.mCommentsObjId);
                        AVObject comments = query1.getFirst();
                        AVRelation<AVObject> relation1 = comments != null ? comments.getRelation("comments") : null;
                        // Each status costs extra round trips for its comment count, like count
                        // and liked flag. The comment count is 0 when there is no comments object,
                        // and the like count is 0 when there is no likes object or it has no
                        // "likes" relation.
                        data.mContentCount = relation1 != null ? relation1.getQuery().count() : 0;
                        AVQuery<AVObject> queryLike = AVQuery.getQuery("StatusLikes");
                        queryLike.whereEqualTo("objectId", ObjItem.get("likesId"));
                        AVObject likes = queryLike.getFirst();
                        data.mLikeCount = likes != null && likes.has("likes") ? likes.getRelation("likes")
                                .getQuery().count() : 0;
                        // The liked flag comes from the isLike cloud function and is only asked
                        // for when someone is logged in; otherwise it keeps the AlbumData default.
                        if (AVUser.getCurrentUser() != null) {
                            Map<String, Object> parameters = new HashMap<String, Object>();
                            parameters.put("username", AVUser.getCurrentUser().getUsername());
                            parameters.put("statusId", data.mStatusObjId);
                            data.isLiked = (Boolean) AVCloud.callFunction("isLike", parameters);
                        }

                        // An image entry is either an AVFile, whose URL is read directly, or a map
                        // holding an objectId, which is fetched as a _File object with a blocking
                        // call to get its URL.
                        for (int i = 0; i < imagesList.size(); i++) {
                            if (imagesList.get(i) instanceof AVFile) {
                                data.mImgUrl[i] = ((AVFile) imagesList.get(i)).getUrl();
                            } else {
                                String objectId = (String) ((Map) imagesList.get(i)).get("objectId");
                                AVObject obj = AVObject.createWithoutData("_File", objectId);
                                AVFile file = AVFile.withAVObject(obj.fetch());
                                data.mImgUrl[i] = file.getUrl();
                            }
                        }

                        data.mDateTime = getDateTimeText(ObjItem.getCreatedAt());
                        listAlbumData.add(data);
                    }
                } catch (AVException e) {
                    e.printStackTrace();
                    mSkipCount = lastSkipCount;
                    listAlbumData = null;
                }

                // Adapter and view updates have to run on the main thread, so the page is handed
                // over here.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (listAlbumData == null) {
                            Toast.makeText(HomepageActivity.this, R.string.something_wrong, Toast.LENGTH_SHORT).show();
                        } else if (setMaxID) {
                            mAdapter.addAll(listAlbumData);
                        } else {
                            mAdapter.update(listAlbumData);
                        }
                        // This runs after both success and failure, so the refresh indicator stops
                        // and isRefreshing is cleared either way.
                        mAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                        isRefreshing = false;
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
        });
        thread.start();
    }

    private void refreshPullRefreshListView(int limit, boolean setMaxID) {
        queryStatus(AVUser.getCurrentUser(), limit, setMaxID);
    }

    /**
     * Picks the largest unit with a nonzero count, using integer division that truncates. For
     * example, 90 minutes ago gives seconds 5400, minutes 90, hours 1 and days 0, so the hours
     * format is used with "1". The count replaces "%s" in the string resource, and a future date
     * gives non-positive counts and the within-one-minute text.
     */
    private String getDateTimeText(Date date) {
        Date now = new Date();
        long delta = now.getTime() - date.getTime();

        long seconds = delta / 1000L;
        long minutes = seconds / 60L;
        long hours = minutes / 60L;
        long days = hours / 24;
        long weeks = days / 7;

        String dateTime;

        if (weeks > 0) {
            dateTime = getString(R.string.weeks_ago_text_format).replace("%s", Long.toString(weeks));
        } else if (days > 0) {
            dateTime = getString(R.string.days_ago_text_format).replace("%s", Long.toString(days));
        } else if (hours > 0) {
            dateTime = getString(R.string.hours_ago_text_format).replace("%s", Long.toString(hours));
        } else if (minutes > 0) {
            dateTime = getString(R.string.minutes_ago_text_format).replace("%s", Long.toString(minutes));
        } else {
            dateTime = getString(R.string.within_one_minute_text);
        }

        return dateTime;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Forces onPrepareOptionsMenu to run again on every start, so the message icon reflects
        // freshly loaded message data.
        invalidateOptionsMenu();
    }

    /**
     * Requires onCreateOptionsMenu to have run first, since mMenu is set there.
     */
    private void updateMsgMenuIcon(boolean noMsg) {
        mMenu.findItem(R.id.action_message).setIcon(
                noMsg ? R.drawable.message : R.drawable.has_msg);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reloads the point history and, for a logged-in user, that user's messages, then shows
        // the plain icon only when the new-message count is 0.
        HostPointHistoryData.getInstance().load();
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            MessageData.getInstance().load(user.getUsername());
        }
        updateMsgMenuIcon(MessageData.getInstance().getNewMessageCount() == 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_homepage, menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_discover:
                Intent intent = new Intent(this, DiscoverActivity.class);
                startActivity(intent);
                break;
            case R.id.action_message:
                startMessageActivity();
                break;
            case R.id.action_mine:
                startMineActivity();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The request code tells onActivityResult to open the message screen if login succeeds;
     * startMineActivity follows the same pattern with its own code.
     */
    public void startMessageActivity() {
        if (AVUser.getCurrentUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, Defines.IntentRequestCode.LOGIN_FROM_MESSAGE_ACTIVITY);
        } else {
            Intent intent = new Intent(this, MessageTab.class);
            startActivity(intent);
        }
    }

    public void startMineActivity() {
        if (AVUser.getCurrentUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, Defines.IntentRequestCode.LOGIN_FROM_MINE_ACTIVITY);
        } else {
            Intent intent = new Intent(this, MineActivity.class);
            startActivity(intent);
        }
    }

    /**
     * The login, message and post codes come back from the login screen, and the original action
     * is retried only if a user is now logged in. STATUS_ACTIVITY comes from StatusActivity: OK
     * means the status was deleted; CANCELED with data carries updated counts and like state.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Defines.IntentRequestCode.LOGIN_FROM_MESSAGE_ACTIVITY == requestCode) {
            if (AVUser.getCurrentUser() != null) {
                startMessageActivity();
            }
        } else if (Defines.IntentRequestCode.LOGIN_FROM_MINE_ACTIVITY == requestCode) {
            if (AVUser.getCurrentUser() != null) {
                startMineActivity();
            }
        } else if (Defines.IntentRequestCode.POSTSTATUS_ACTIVITY == requestCode) {
            if (AVUser.getCurrentUser() != null) {
                Intent intent = new Intent(this, PostStatusActivity.class);
                startActivity(intent);
            }
        } else if (Defines.IntentRequestCode.STATUS_ACTIVITY == requestCode) {
            if(resultCode == RESULT_OK) {
                if (data != null) {
                    String statusObjId = data.getStringExtra("statusObjId");
                    mAdapter.removeStatus(statusObjId);
                }
            } else if(resultCode == RESULT_CANCELED){
                if (data != null) {
                    String statusObjId = data.getStringExtra("statusObjId");
                    long commentCount = data.getLongExtra("commentcount", 0);
                    long likeCount = data.getLongExtra("likecount", 0);
                    boolean isLike = data.getBooleanExtra("isliked", false);
                    mAdapter.updateStatusItem(commentCount, likeCount, statusObjId, isLike);
                }
            }

        }
    }

    /**
     * Acts only while hidden. It shows the bar, slides the button back and makes it visible as
     * soon as the animation starts, so it appears while moving in.
     */
    private void animateBack() {
        if (mIsDowning) {
            mIsDowning = false;
            getSupportActionBar().show();
            mPostBtn.startAnimation(rotateAnimationUp);
            // The listener is attached after startAnimation through getAnimation; since the same
            // Animation object is reused, each call replaces the previous listener.
            mPostBtn.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPostBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Acts only while shown. The button becomes GONE when the slide ends, so it stays visible
     * during the animation and cannot be tapped afterwards.
     */
    private void animateHide() {
        if (!mIsDowning) {
            mIsDowning = true;
            getSupportActionBar().hide();
            mPostBtn.startAnimation(rotateAnimationDown);
            mPostBtn.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPostBtn.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    // 监听到推送，更新状态栏上消息图标显示状态
    public void onEvent(WTEvents.NewMsgEvent event) {
        // Sets the has-message icon straight away without reloading message data; the plain icon
        // returns at the next onPrepareOptionsMenu when the count is 0.
        updateMsgMenuIcon(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows report id -1, so tapping the header does nothing. The position includes the
        // header, and parent.getAdapter() is the wrapping adapter, so getItem(position) matches
        // the tapped status.
        if (id != -1) {
            Intent intent = new Intent(this, StatusActivity.class);
            AlbumData albumData = (AlbumData) parent.getAdapter().getItem(position);
            intent.putExtra("AlbumData", albumData);
            // Started for a result so StatusActivity can report a deletion or changed counts back
            // to this list.
            startActivityForResult(intent, Defines.IntentRequestCode.STATUS_ACTIVITY);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // Pulling from the start replaces the list with the newest five, and pulling from the end
        // appends the next five; other modes do nothing.
        if (!isRefreshing) {
            isRefreshing = true;
            if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                refreshPullRefreshListView(5, false);
            } else if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                refreshPullRefreshListView(5, true);
            }
        }
    }

    @Override
    public void onLastItemVisible() {
        // Shares the isRefreshing guard with the bottom pull, so reaching the last row while a
        // pull load is running starts no second append.
        if (!isRefreshing) {
            isRefreshing = true;
            refreshPullRefreshListView(5, true);
        }
    }

    /**
     * A static helper, so other screens can open the request screen with a nickname, a username
     * and a caller tag without an instance of this activity.
     */
    public static void startSendRequestAvtivity(Context context, String nickName, String userName) {
        Intent intent = new Intent(context, SendRequestActivity.class);
        intent.putExtra("nickname", nickName);
        intent.putExtra("username", userName);
        intent.putExtra("classname", Defines.ChatMsgEventType.CLASS_OTHER_ACTIVITY);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        long backPressedTimeMillis = System.currentTimeMillis();
        // Exiting takes two presses within 3000 ms. For example, presses at t and t+2000 exit,
        // while a second press at t+4000 shows the toast again and resets the timestamp.
        if (backPressedTimeMillis - this.mBackPressedTimeMillis < this.TWO_BACK_CLICKS_INTERVAL_MILLIS) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.press_back_again_to_exit, Toast.LENGTH_SHORT).show();
            mBackPressedTimeMillis = backPressedTimeMillis;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each time the activity leaves the screen, a logged-in user's last-login time is saved
        // without blocking the main thread.
        WTUser user = AVUser.getCurrentUser(WTUser.class);
        if (user != null) {
            user.setLastLogin(System.currentTimeMillis());//更新用户登录时间
            user.saveInBackground();
        }
    }


}

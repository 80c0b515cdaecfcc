/*
 * Shows the ratings a host and a guest left for one visit, and lets the signed-in user add their
 * own rating and comment if they are one of the two and have not commented yet. onCreate reads
 * every value from intent extras, fills two read-only RatingLayout panels, and picks the user's
 * own panel as mMyRatingLayout. onCommitComment reads the star value from that panel and the text
 * from the comment box, then calls the cloud function "setUserComments" on a background thread. On
 * success it marks MessageData as stale and finishes with RESULT_OK. onStart reloads MessageData
 * in the background each time the screen starts.
 */
package com.tallanix.ratingactivity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.services.MessageData;

import java.util.HashMap;
import java.util.Map;

public class RatingActivity extends SherlockActivity {
    private String mHostUsername;
    private String mGuestUsername;
    private String mHostNickname;
    private String mGuestNickname;
    private double mHostRating;
    private double mGuestRating;
    private String mHostComment;
    private String mGuestComment;
    private String mHostAvatarUrl;
    private String mGuestAvatarUrl;
    private RatingLayout mHostRatingLayout;
    private RatingLayout mGuestRatingLayout;
    private String mVisitID;

    private RatingLayout mMyRatingLayout;
    private ProgressDialog mProgressDialog;

    private InputMethodManager mIMM;

    private View mEditComment;
    private EditText mComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mHostUsername = getIntent().getStringExtra("hostUsername");
        mGuestUsername = getIntent().getStringExtra("guestUsername");
        mHostNickname = getIntent().getStringExtra("hostNickname");
        mGuestNickname = getIntent().getStringExtra("guestNickname");
        // A missing extra reads as 0, which the submit check later treats as "no rating".
        mHostRating = getIntent().getDoubleExtra("hostRating", 0);
        mGuestRating = getIntent().getDoubleExtra("guestRating", 0);
        mHostComment = getIntent().getStringExtra("hostComment");
        mGuestComment = getIntent().getStringExtra("guestComment");

        mHostAvatarUrl = getIntent().getStringExtra("hostAvatarUrl");
        mGuestAvatarUrl = getIntent().getStringExtra("guestAvatarUrl");

        mVisitID = getIntent().getStringExtra("visitID");

        setContentView(R.layout.rating_layout);

        mGuestRatingLayout = (RatingLayout) findViewById(R.id.guestRating);
        mHostRatingLayout = (RatingLayout) findViewById(R.id.hostRating);
        mComment = (EditText) findViewById(R.id.comment);
        mEditComment = findViewById(R.id.editComment);

        AVUser u = AVUser.getCurrentUser();

        // Both panels start read-only; at most one is unlocked further down, once the user's role
        // is known.
        mGuestRatingLayout.setRating(mGuestRating);
        mGuestRatingLayout.setComment(mGuestComment);
        // A null or empty nickname falls back to the username, so a party without a nickname still
        // gets a label.
        mGuestRatingLayout.setNickname(TextUtils.isEmpty(mGuestNickname) ? mGuestUsername : mGuestNickname);
        mGuestRatingLayout.setAvatarUrl(mGuestAvatarUrl);
        mGuestRatingLayout.setEditable(false);

        mHostRatingLayout.setRating(mHostRating);
        mHostRatingLayout.setComment(mHostComment);
        mHostRatingLayout.setNickname(TextUtils.isEmpty(mHostNickname) ? mHostUsername : mHostNickname);
        mHostRatingLayout.setAvatarUrl(mHostAvatarUrl);
        mHostRatingLayout.setEditable(false);

        boolean editable = false;
        RatingLayout ratingLayout = null;

        // Without a signed-in user or a visit ID, neither panel is chosen and nothing can be
        // submitted. The host name is tested first, so a user matching both names gets the host
        // panel. The panel is editable only while that party's comment is empty.
        if (u != null && !TextUtils.isEmpty(mVisitID)) {
            if (u.getUsername().equals(mHostUsername)) {
                editable = TextUtils.isEmpty(mHostComment);
                ratingLayout = mHostRatingLayout;
            } else if (u.getUsername().equals(mGuestUsername)) {
                editable = TextUtils.isEmpty(mGuestComment);
                ratingLayout = mGuestRatingLayout;
            }
        }

        if (ratingLayout != null) {
            ratingLayout.setEditable(editable);
        }
        // Stays null when the user is neither party, which makes onCommitComment return at once.
        mMyRatingLayout = ratingLayout;

        // INVISIBLE rather than GONE keeps the comment row's space in the layout when editing is
        // off.
        mEditComment.setVisibility(editable ? View.VISIBLE : View.INVISIBLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, including returns from other screens. With no signed-in user the
        // reload is skipped.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final AVUser currentUser = AVUser.getCurrentUser();
                if (currentUser != null) {
                    MessageData.getInstance().load(currentUser.getUsername());
                }
                return null;
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    private boolean isGuest(AVUser currentUser) {
        // A null user is never the guest; the null check comes first, so getUsername is only
        // called on a real user.
        return currentUser != null && currentUser.getUsername().equals(mGuestUsername);
    }

    public void onCommentClick(View view) {
        mComment.requestFocus();
        // Toggles rather than shows the keyboard, so a second tap while it is open hides it.
        mIMM.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onCommitComment(View view) {
        // Checks run in order: no own panel, then empty text, then rating. For example, an
        // untouched panel built from a missing extra has rating 0 and is rejected with the
        // zero-rating toast.
        if (mMyRatingLayout == null) {
            return;
        }

        final double rating = mMyRatingLayout.getRating();
        final String comment = mComment.getText().toString();

        if (TextUtils.isEmpty(comment)) {
            Toast.makeText(this, R.string.empty_comment_text, Toast.LENGTH_LONG).show();
            return;
        }

        if (rating <= 0) {
            Toast.makeText(this, R.string.zero_rating_text, Toast.LENGTH_LONG).show();
            return;
        }

        // A new dialog is made for each submit; onPostExecute reads this field, so it must be set
        // before the task starts.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show();

        new AsyncTask<Object, Void, AVException>() {
            @Override
            protected AVException doInBackground(Object... params) {
                Map<String, Object> map = new HashMap<String, Object>();

                // params[0] is the comment and params[1] the boxed rating, matching the order
                // passed to execute below.
                map.put("comment", params[0]);
                map.put("rate", params[1]);

                AVUser currentUser = AVUser.getCurrentUser();

                // The entry goes to the other party. A guest rates the host; anyone else rates the
                // guest.
                map.put("username", isGuest(currentUser) ? mHostUsername : mGuestUsername);
                map.put("type", isGuest(currentUser) ? Defines.SetCommentType.SET_GUEST_COMMENTS
                        : Defines.SetCommentType.SET_HOST_COMMENTS);
                map.put("visitID", mVisitID);

                AVException exception = null;
                try {
                    AVCloud.callFunction("setUserComments", map);
                    // Runs only when the cloud call returned without throwing, so a failed submit
                    // leaves MessageData's refreshed status unchanged.
                    MessageData.getInstance().setRefreshedStatus(false);
                } catch (AVException e) {
                    exception = e;
                    e.printStackTrace();
                }

                // The exception is returned, not thrown, so onPostExecute can report it on the UI
                // thread.
                return exception;
            }

            @Override
            protected void onPostExecute(AVException result) {
                // The result is acted on only while the dialog is still showing. Success finishes
                // with RESULT_OK. Failure sets RESULT_CANCELED and leaves the screen open for
                // another try.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    if (result == null) {
                        Toast.makeText(RatingActivity.this, R.string.accept_reject_operation_success_text, Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(RatingActivity.this, R.string.error_operating_accept_reject_text, Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                    }
                }
            }
        }.execute(comment, rating);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the onResume call so the analytics library sees each visible period of this
        // screen.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}

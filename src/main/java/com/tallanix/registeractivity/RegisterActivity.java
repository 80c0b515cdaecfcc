/*
 * Two-step registration by phone. getVerificationCode checks the username, password and phone
 * number and asks for confirmation. register then either signs up the new account or, on later
 * presses, asks for another verification SMS. The get-code button is disabled and counts down 59
 * seconds through mRunnable. Once a code is sent, the three fields are locked. onRegisterClick
 * then sends the six-character code for verification and finishes with RESULT_OK on success. The
 * locked username field also tells the back and up handlers to confirm before leaving an
 * unverified account. Link spans in the register text are rewired to open DisclaimerActivity.
 */
package com.tallanix.registeractivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVUser;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.chat.service.CacheService;
import com.tallanix.chat.service.chat.IM;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.disclaimeractivity.DisclaimerActivity;

public class RegisterActivity extends SherlockActivity {

    private EditText mPhoneEditText;
    private EditText mUsernamEditText;
    private EditText mPasswordEditText;
    private EditText mVerificationCode;
    private TextView mTextView;

    private Button mButton;

    private boolean mIsResend = false;

    private ProgressDialog mProgressDialog;

    private IM im;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_layout);

        mButton = (Button) findViewById(R.id.getVerificationCode);
        mUsernamEditText = (EditText) findViewById(R.id.username);
        mPasswordEditText = (EditText) findViewById(R.id.password);
        mPhoneEditText = (EditText) findViewById(R.id.phoneNumber);
        mVerificationCode = (EditText) findViewById(R.id.verificationCode);
        mTextView = (TextView) findViewById(R.id.registerText);

        // Without LinkMovementMethod the ClickableSpans set below would not receive taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = mTextView.getText();
        // Only spanned text, such as text with link markup from a resource, has URLSpans to
        // replace. Plain text is left as it is.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) mTextView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // The copy keeps the characters but drops all spans, so each link range ends up
            // carrying only the MyURLSpan set in the loop. Ranges are read from the original text,
            // sp.
            style.clearSpans();//should clear old spans
            for (URLSpan url : urls) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                style.setSpan(myURLSpan, sp.getSpanStart(url),
                        sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mTextView.setText(style);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Seconds left on the countdown. It is shared by mRunnable and by register's failure path,
     * which resets it to 59.
     */
    private int i = 59;

    /**
     * Each run shows the current count, decrements it and posts itself again one second later.
     * Starting from the post made in register, the label shows 59 at 1 s and 1 at 59 s. At 60 s
     * the count is 0, so the button and phone field are enabled again and the count is reset.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (i > 0) {
                mButton.setText(i + getString(R.string.get_verification_code_later));
                i--;
                mButton.postDelayed(mRunnable, 1000);
            } else {
                mButton.setEnabled(true);
                // Only the phone field comes back, so the number can be edited before asking
                // again. Username and password stay locked.
                mPhoneEditText.setEnabled(true);
                mButton.setText(R.string.get_verification_code_again);
                i = 59;
            }
        }
    };

    public void getVerificationCode(View v) {

        final String username = mUsernamEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();
        final String phone = mPhoneEditText.getText().toString();

        // The username must be 6 to 12 ASCII letters or digits; "abc12" has five characters and
        // fails.
        if (TextUtils.isEmpty(username) || !username.matches("[0-9A-Za-z]{6,12}")) {
            Toast.makeText(this, R.string.username_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(password) || !password.matches("[0-9A-Za-z]{6,12}")) {
            Toast.makeText(this, R.string.password_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        // Only the length is checked here: exactly 11 characters.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            Toast.makeText(this, R.string.phone_number_invalid, Toast.LENGTH_LONG).show();
            return;
        }

        // register runs only on the Yes button; No just closes the dialog.
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        register(username, password, phone);
                    }
                })
                .setNegativeButton(R.string.no_text, null)
                .setMessage(getString(R.string.we_will_send_message_to_this_phone, phone))
                .create().show();
    }

    private void register(String username, String password, String phone) {
        // The button is disabled and the countdown started before the request, so it cannot be
        // pressed again while the call runs.
        mButton.setEnabled(false);
        mButton.postDelayed(mRunnable, 1000);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show();

        // params are username, password and phone in that order, matching the execute call.
        new AsyncTask<String, Void, AVException>() {
            @Override
            protected AVException doInBackground(String... params) {
                AVException avException = null;

                // The first press creates the account. Once mIsResend is true, only a new SMS is
                // requested for the number in params[2].
                if (mIsResend) {
                    try {
                        AVUser.requestMobilePhoneVerify(params[2]);
                    } catch (AVException e) {
                        e.printStackTrace();
                        avException = e;
                    }
                } else {
                    AVUser user = new AVUser();
                    user.setUsername(params[0]);
                    user.setPassword(params[1]);
                    user.setMobilePhoneNumber(params[2]);
                    try {
                        user.signUp();
                        // The account exists now, so a retry after a later failure only asks for
                        // a new code.
                        mIsResend = true;
                        // After sign-up the user is logged in as WTUser so this device's
                        // installation ID can be saved on the account.
                        WTUser wtuser = AVUser.logIn(params[0], params[1], WTUser.class);
                        String installationId = AVInstallation.getCurrentInstallation().getInstallationId();
                        wtuser.setInstallationId(installationId);
                        wtuser.save();

                        // CacheService and the chat session are set up for the now-current user
                        // only when sign-up, login and save all succeeded.
                        CacheService.registerUser(AVUser.getCurrentUser());

                        // open the chat session for the new user
                        im = IM.getInstance();
                        im.open(AVUser.getCurrentUser().getUsername());
                    } catch (AVException e) {
                        e.printStackTrace();
                        avException = e;
                    }

                }

                return avException;
            }

            @Override
            protected void onPostExecute(AVException result) {
                // The dialog is closed whether or not the request failed.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                if (result == null) {
                    Toast.makeText(RegisterActivity.this, R.string.validatioin_code_sent, Toast.LENGTH_LONG).show();
                    // The disabled username field is the flag showComfirmExitDialog checks to know
                    // that a code has been sent.
                    mUsernamEditText.setEnabled(false);
                    mPasswordEditText.setEnabled(false);
                    mPhoneEditText.setEnabled(false);
                    // mIsResend is set once the sign-up succeeds, so after a failed sign-up the
                    // next press tries it again.
                    mIsResend = true;
                } else {
                    mButton.setEnabled(true);
                    mButton.setText(R.string.get_verification_code_again);
                    // Stops the pending countdown so it cannot disable or relabel the button again
                    // after the failure, and lets the next one start from 59.
                    mButton.removeCallbacks(mRunnable);
                    i = 59;

                    // Codes other than these two get the generic failure toast and are logged.
                    if (result.getCode() == AVException.USER_MOBILE_PHONENUMBER_TAKEN) {
                        Toast.makeText(RegisterActivity.this, R.string.phone_number_used, Toast.LENGTH_LONG).show();
                    } else if (result.getCode() == AVException.USERNAME_TAKEN) {
                        Toast.makeText(RegisterActivity.this, R.string.username_taken, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(RegisterActivity.this, R.string.validatioin_code_sent_failed, Toast.LENGTH_LONG).show();
                        result.printStackTrace();
                        Log.i("RegisterActivity", result.getMessage());
                    }
                }
            }
        }.execute(username, password, phone);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!showComfirmExitDialog()) {
                    finish();
                }
                break;
        }

        return true;
    }

    private boolean showComfirmExitDialog() {
        boolean result;
        // Returns true when it showed the dialog, so callers skip their own finish or back
        // handling. Yes finishes with RESULT_OK even though the account is unverified.
        if (!mUsernamEditText.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no_text, null)
                    .setMessage(R.string.you_are_not_verified)
                    .create()
                    .show();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void onRegisterClick(View v) {
        String verifCode = mVerificationCode.getText().toString();

        // The code must be exactly six characters. For example, "12345" gets the failure toast
        // without any network call.
        if (TextUtils.isEmpty(verifCode) || verifCode.length() != 6) {
            Toast.makeText(this, R.string.verification_failed, Toast.LENGTH_LONG).show();
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.show();

        new AsyncTask<String, Void, AVException>() {

            @Override
            protected AVException doInBackground(String... params) {
                AVException exception = null;
                try {
                    // The server checks the code against the phone number given at sign-up.
                    AVUser.verifyMobilePhone(params[0]);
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
                }

                if (result == null) {
                    Toast.makeText(RegisterActivity.this, R.string.register_success, Toast.LENGTH_LONG).show();
                    // RESULT_OK is set before finish so the caller receives it.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    result.printStackTrace();
                    Log.i("RegisterActivity", result.getMessage());
                    Toast.makeText(RegisterActivity.this, R.string.verification_failed, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(verifCode);

    }

    @Override
    public void onBackPressed() {
        // The confirm dialog replaces the default back action only after a code has been sent.
        if (!showComfirmExitDialog()) {
            super.onBackPressed();
        }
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

    /**
     * Static, so it cannot reach the activity directly; it uses the context of the tapped view.
     */
    private static class MyURLSpan extends ClickableSpan {

        /**
         * The URL from the replaced span is not opened; DisclaimerActivity receives it as its
         * "type" extra.
         */
        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(widget.getContext(), DisclaimerActivity.class);
            intent.putExtra("type", mUrl);
            widget.getContext().startActivity(intent);
        }
    }
}

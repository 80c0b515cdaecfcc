/*
 * Looks up one user by username on a background thread, fetches two ratings through CloudUtils,
 * and on the UI thread turns the profile into a fixed-order list of display values posted on the
 * EventBus as a ChatEvent. fetchUserInfo shows a progress dialog, and the result is used only if
 * that dialog is still showing when the task finishes. If the dialog was dismissed first, the
 * result is dropped without notice. The task writes the mUser and arrayList fields, and these are
 * read when the event is built. Each helper maps one user field to a localized string or to a map
 * holding display text and a LoginActivity Intent.
 */
package com.tallanix.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.loginactivity.LoginActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GetChatData{
    private Context context;
    private String username;
    private AVUser mUser;
    private ArrayList arrayList;
    private int mClassType;
    private ProgressDialog mProgressDialog;

    public GetChatData(String username, Context context, int classtype){
        this.username = username;
        this.context = context;
        this.mClassType = classtype;
    }

    public void fetchUserInfo() {
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.show();
         // The task reads this field when it finishes, not a copy taken at this point, so
         // overlapping calls share the newest list and dialog.
         arrayList = new ArrayList();
        new AsyncTask<String, Void, FetchResult>() {
            @Override
            protected FetchResult doInBackground(String... params) {
                FetchResult result = new FetchResult();

                // Finds the user by username in the "_User" class, and getFirst takes the first
                // match.
                AVQuery<AVUser> query = new AVQuery<>("_User");
                query.whereEqualTo("username", params[0]);

                try {
                    mUser = query.getFirst();
                    result.user = WTUser.cast(mUser, WTUser.class);

                    result.hostRating = CloudUtils.getGuestRating(params[0]);
                    result.guestRating = CloudUtils.getHostRating(params[0]);
                    result.exception = null;
                } catch (AVException e) {
                    e.printStackTrace();
                    result.user = null;
                    result.hostRating = 0;
                    result.exception = e;
                }

                return result;
            }

            @Override
            protected void onPostExecute(FetchResult result) {
                // A dialog already dismissed means the outcome is ignored, so neither a toast nor
                // an event follows.
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    if (result.exception != null) {
                        showErrorToast();
                    } else {
                        String avatarUrl, largeAvatarUrl;
                        if (TextUtils.isEmpty(result.user.getAvatarUrl())) {
                            // With no avatar URL, the default drawable's resource id, as a decimal
                            // string, stands in for both the small and the large avatar.
                            avatarUrl = String.valueOf(R.drawable.default_avatar);
                            largeAvatarUrl = avatarUrl;
                        } else {
                            avatarUrl = result.user.getAvatarUrl();
                            largeAvatarUrl = result.user.getAvatarFullSizeUrl();
                        }


                        // The first entry holds both avatar URLs as one array
                        Collections.addAll(arrayList,new String[]{avatarUrl, largeAvatarUrl},
                                result.user.getNickname(),getSexText(result.user),getAgeText(result.user),
                                result.user.getWeChat(),getPhoneData(result),result.user.getEmail(),result.user.getIntroduction(),
                                result.user.getLocationDescription(),getLastLoginText(result.user),
                                getIdVerifyStatus(result.user),
                                getHostRatingData(result),getGuestRatingData(result),
                                getStatusText(result.user),
                                getYesNoText(result.user.getWarmShower()),
                                WTUser.maxGuestValueToEntry(result.user.getMaxGuests(), context),
                                getYesNoText(result.user.getLaundary()),
                                getYesNoText(result.user.getStorage()),
                                getYesNoText(result.user.getBeds()),
                                getYesNoText(result.user.getCouch()),
                                getYesNoText(result.user.getCamping()),result.user.getHostRemark() );
                        // Subscribers read the list by position: avatars first, then nickname,
                        // sex, age and so on. Adding or reordering an item in the addAll call
                        // above shifts every later index.
                        EventBus.getDefault().post(new ChatEvent(arrayList,mUser,mClassType));
                    }
                }
            }
        }.execute(username);
    }

    private void showErrorToast () {
        Toast.makeText(context, R.string.something_wrong, Toast.LENGTH_LONG).show();
    }

    private String getYesNoText(boolean b) {
        if (b) {
            return context.getString(R.string.yes_text);
        } else {
            return context.getString(R.string.no_text);
        }
    }
    /**
     * Any value other than SEX_MALE maps to female.
     */
    private String getSexText(WTUser user) {
        if (user.getSex() == WTUser.SEX_MALE) {
            return context.getString(R.string.male_text);
        } else {
            return context.getString(R.string.female_text);
        }
    }

    private String getAgeText(WTUser user) {
        // Date.getYear() returns the current year minus 1900, and getBirth() is subtracted from
        // that value as it stands.
        return Integer.toString(new Date().getYear() - user.getBirth());
    }

    private String getStatusText(WTUser user) {
        return user.getAcceptGuests() ? context.getString(R.string.available_text) : context.getString(R.string.nonavailable_text);
    }

    /**
     * Rating maps use the key "text" for the number, "ratingviewtype" to tell host from guest, and
     * "object" for an Intent that opens LoginActivity.
     */
    private  Map<String,Object> getHostRatingData(FetchResult result) {
        Map<String, Object> data = new HashMap<>();
        data.put("text", result.hostRating);
        data.put("ratingviewtype", "host");
        data.put("object", new Intent(context, LoginActivity.class));
        return data;
    }

    private Map<String, Object> getGuestRatingData(FetchResult result) {
        Map<String, Object> data = new HashMap<>();
        data.put("text", result.guestRating);
        data.put("ratingviewtype", "guest");
        data.put("object", new Intent(context, LoginActivity.class));
        return data;
    }

    private String getLastLoginText(WTUser user) {
        // The difference is in milliseconds, and only the largest nonzero unit is shown, with each
        // step truncated. For 10 days: 14400 minutes, 240 hours, 10 days, 1 week, so the weeks
        // text is used. A login time in the future gives no positive unit and ends in the
        // within-one-minute text.
        long diff = new Date().getTime() - user.getLastLogin();
        long minutesDiff = diff / 1000 / 60;
        long hoursDiff = minutesDiff / 60;
        long daysDiff = hoursDiff / 24;
        long weeksDiff = daysDiff / 7;

        if (weeksDiff > 0) {
            // A literal "%s" in the resource is swapped for the count, rather than using
            // format-string handling.
            return context.getString(R.string.weeks_ago_text_format).replace("%s",
                    Long.toString(weeksDiff));
        } else if (daysDiff > 0) {
            return context.getString(R.string.days_ago_text_format).replace("%s",
                    Long.toString(daysDiff));
        } else if (hoursDiff > 0) {
            return context.getString(R.string.hours_ago_text_format).replace("%s",
                    Long.toString(hoursDiff));
        } else if (minutesDiff > 0) {
            return context.getString(R.string.minutes_ago_text_format).replace("%s",
                    Long.toString(minutesDiff));
        } else {
            return context.getString(R.string.within_one_minute_text);
        }
    }

    private Object getPhoneData(FetchResult result) {
        Map<String, Object> data = new HashMap<>();

        // "text" always holds the visible-after-login notice, and "loginText" holds the phone
        // number only when the user allows it to be shown.
        data.put("text", context.getString(R.string.visible_after_login));
        if (result.user.getDisplayPhoneNum()) {
            data.put("loginText", result.user.getMobilePhoneNumber());
        } else {
            data.put("loginText", "");
        }

        data.put("object", new Intent(context, LoginActivity.class));

        return data;
    }

    private String getIdVerifyStatus(WTUser user) {
        int status = user.getIdentityVerificationStatus();
        String resultStrin = "";

        // Verifying counts as not verified; anything else: no text
        switch (status) {
            case Defines.IdVerifyStatus.ID_VERIFIED:
                resultStrin = context.getString(R.string.idverify_status_yes);
                break;
            case Defines.IdVerifyStatus.ID_VERIFING:
            case Defines.IdVerifyStatus.ID_UNVERIFY:
                resultStrin = context.getString(R.string.idverify_status_no);
                break;
            default:
                break;
        }

        return resultStrin;
    }

    /**
     * Moves the background result to the UI thread. A non-null exception means user is null and
     * must not be read.
     */
    private static class FetchResult {
        WTUser user;
        double hostRating;
        double guestRating;
        AVException exception;
    }

}

/*
 * Copies the current cloud user's profile into the default shared preferences as strings, then
 * shows a preference screen, built from XML, that edits those values. Each edit fires
 * onSharedPreferenceChanged, which matches the key, copies the converted value back onto the user,
 * saves it in the background behind a progress dialog and logs an analytics event. Preferences
 * that open another activity get distinct request codes when the screen is created. Results coming
 * back are routed to the preference holding the matching code. A logout event on the event bus
 * closes the screen.
 */
package com.tallanix.profileactivity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.tallanix.Defines;
import com.tallanix.ProgressDialog;
import com.tallanix.R;
import com.tallanix.cloudobjects.WTUser;
import com.tallanix.events.WTEvents;
import com.tallanix.preferences.IntentPreference;
import com.tallanix.utils.LocationUtils;

import de.greenrobot.event.EventBus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class ProfileActivity extends SherlockPreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * Next request code to hand out. It is reset in onCreate and incremented once per
     * IntentPreference, so codes are distinct within this screen.
     */
    private int mRequestCode;

    /**
     * Shared by saveUserAndAvatarFile and saveUser so that a chained avatar-then-user save reuses
     * one dialog. Each save callback acts only while this dialog is showing.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user's values are written before the preferences are inflated, so the widgets show
        // them. This also happens before the listener is registered, so these writes do not
        // trigger saves.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        WTUser user = AVUser.getCurrentUser(WTUser.class);
        initSharedPreference(sp, user);
        setContentView(R.layout.profile_layout);
        addPreferencesFromResource(R.xml.profile_preference);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Numbering must be reset before setupPreferences assigns codes from it.
        mRequestCode = Defines.IntentRequestCode.INTENT_PERFERENCE_FIRST;
        setupPreferences(getPreferenceScreen());
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Walks the tree depth-first, in display order. For example, with a first code of N, an
     * IntentPreference followed by a category holding another one gets N, and the nested one gets
     * N+1.
     */
    private void setupPreferences(PreferenceGroup pg) {
        int preferenceCount = pg.getPreferenceCount();
        for (int i = 0; i < preferenceCount; ++i) {
            Preference preference = pg.getPreference(i);
            if (preference instanceof IntentPreference) {
                // Clicks are routed through onPreferenceClick, which launches the preference's
                // intent with this request code.
                preference.setOnPreferenceClickListener(this);
                ((IntentPreference) preference).setRequestCode(mRequestCode++);
            } else if (preference instanceof PreferenceGroup) {
                setupPreferences((PreferenceGroup) preference);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home closes the screen with a cancelled result. True is returned for every item, so
        // other items count as handled without any action.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns true when a background save was started. With a file, the upload runs first and its
     * callback chains saveUser, which reuses the dialog already showing. If that chained call
     * returns false because the user is null, it has already closed the dialog, and the upload
     * alone is reported as a success.
     */
    private boolean saveUserAndAvatarFile(final WTUser user, AVFile avatarFile) {
        if (avatarFile != null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.show();
            avatarFile.saveInBackground(new SaveCallback() {

                @Override
                public void done(AVException e) {
                    // Once the dialog is no longer showing, the result is ignored and no toast
                    // appears.
                    if (mProgressDialog.isShowing()) {
                        if (e == null) {
                            if (!saveUser(user))
                                showSuccessToast();
                        } else {
                            mProgressDialog.dismiss();
                            showErrorToast();
                        }
                    }
                }
            });
            return true;
        } else {
            return saveUser(user);
        }
    }

    /**
     * Returns false only for a null user. A new dialog is shown only if none is currently showing,
     * so a call chained from the avatar upload keeps that upload's dialog.
     */
    private boolean saveUser(final WTUser user) {
        if (user != null) {
            if(mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.show();
            }
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        if (e == null) {
                            showSuccessToast();
                        } else {
                            showErrorToast();
                        }
                    }
                }

            });
            return true;
        }
        // Closes a dialog that the avatar upload path may have left open.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        return false;
    }

    private void showErrorToast() {
        Toast.makeText(ProfileActivity.this, R.string.save_failed_text, Toast.LENGTH_LONG).show();
    }

    private void showSuccessToast() {
        Toast.makeText(ProfileActivity.this, R.string.save_success_text, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes both registrations made in onCreate so the destroyed activity no longer receives
        // preference changes or bus events.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every field is stored as a string: booleans as "true"/"false" and integers as decimal text,
     * and onSharedPreferenceChanged parses them back by key. The avatar uses a 100x100 thumbnail
     * URL, or the default_avatar resource URI when there is no file or the URL is empty.
     */
    private void initSharedPreference(SharedPreferences sp, WTUser user) {
        SharedPreferences.Editor e = sp.edit();
        AVFile avatarFile = user.getAvatarFile();
        String defaultAvatar = "android.resource://" + getPackageName() + "/"
                + R.drawable.default_avatar;
        String avatarUrl = null;
        if (avatarFile != null) {
            avatarUrl = avatarFile.getThumbnailUrl(true, 100, 100);
        }
        e.putString("avatar", !TextUtils.isEmpty(avatarUrl) ? avatarUrl : defaultAvatar);
        e.putString("nickname", user.getNickname());
        // Any value other than SEX_MALE is stored as "female". On change, "male" maps back to 0
        // and anything else to 1.
        e.putString("sex", user.getSex() == WTUser.SEX_MALE ? "male" : "female");
        // Age is the getYear() value minus the stored birth, and the age branch inverts this. For
        // example, with getYear() 100 and birth 70 the stored age is "30"; editing it to 31 saves
        // a birth of 69.
        e.putString("age", Integer.toString(new Date().getYear() - user.getBirth()));
        e.putString("we_chat", user.getWeChat());
        // Under this key sits the display-phone flag, not a number.
        e.putString("telphone", Boolean.toString(user.getDisplayPhoneNum()));
        e.putString("email", user.getEmail());
        e.putString("introduction", user.getIntroduction());
        String locationDescription = user.getLocationDescription();
        // Without a description, LocationUtils supplies a default. Otherwise the description and
        // coordinates are combined into one string that parseCombinedValue splits back in the
        // location branch.
        if (TextUtils.isEmpty(locationDescription)) {
            e.putString("location",
                    LocationUtils.getDefaultValue(this));
        } else {
            e.putString(
                    "location",
                    LocationUtils.combineValue(locationDescription,
                            user.getLongitude(), user.getLatitude()));
        }

        e.putString("status", Boolean.toString(user.getAcceptGuests()));
        e.putString("warmshower", Boolean.toString(user.getWarmShower()));
        e.putString("maxguests", Integer.toString(user.getMaxGuests()));
        e.putString("laundry", Boolean.toString(user.getLaundary()));
        e.putString("storage", Boolean.toString(user.getStorage()));
        e.putString("couch", Boolean.toString(user.getCouch()));
        e.putString("beds", Boolean.toString(user.getBeds()));
        e.putString("camping", Boolean.toString(user.getCamping()));
        user.getCityCode();
        e.putString("hostremark", user.getHostRemark());
        // commit writes synchronously, so the values are in place before
        // addPreferencesFromResource reads them.
        e.commit();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        WTUser user = AVUser.getCurrentUser(WTUser.class);
        if (user != null) {
            if (key.equals("avatar")) {
                // The value is a local file URI. Its last segment becomes the file name and its
                // path the absolute local path. If the file cannot be opened, an error toast is
                // shown and nothing is saved.
                Uri uri = Uri.parse(sp.getString(key, ""));
                try {
                    AVFile avatarFile = AVFile.withAbsoluteLocalPath(uri.getLastPathSegment(), uri.getPath());
                    user.setAvatarFile(avatarFile);
                    // The file is attached before the save, so the user record that is saved after
                    // the upload refers to it.
                    saveUserAndAvatarFile(user, avatarFile);
                    AVAnalytics.onEvent(this, "setAvatarFile");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showErrorToast();
                } catch (IOException e) {
                    e.printStackTrace();
                    showErrorToast();
                }
            } else if (key.equals("nickname")) {
                user.setNickname(sp.getString(key, ""));
                saveUser(user);
                AVAnalytics.onEvent(this, "setNickname");
            } else if (key.equals("sex")) {
                user.setSex(sp.getString(key, "").equals("male") ? 0 : 1);
                saveUser(user);
                AVAnalytics.onEvent(this, "setSex");
            } else if (key.equals("age")) {
                user.setBirth(new Date().getYear() - Integer.valueOf(sp.getString("age", "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setBirth");
            } else if (key.equals("we_chat")) {
                user.setWeChat(sp.getString(key, ""));
                saveUser(user);
                AVAnalytics.onEvent(this, "setWeChat");
            } else if (key.equals("email")) {
                user.setEmail(sp.getString(key, ""));
                saveUser(user);
                AVAnalytics.onEvent(this, "setEmail");
            } else if (key.equals("introduction")) {
                user.setIntroduction(sp.getString(key, ""));
                saveUser(user);
                AVAnalytics.onEvent(this, "setIntroduction");
            } else if (key.equals("location")) {
                String value = sp.getString(key, "");
                // Double.valueOf throws on a non-numeric part.
                String[] valueArray = LocationUtils.parseCombinedValue(value);
                user.setLocationDescription(valueArray[LocationUtils.DESCRIPTION_INDEX]);
                user.setLongitude(Double.valueOf(valueArray[LocationUtils.LONGITUDE_INDEX]));
                user.setLatitude(Double.valueOf(valueArray[LocationUtils.LATITUDE_INDEX]));
                // The stored guest status is copied along with the location, so a status left on
                // by the status branch is saved once a location exists.
                user.setAcceptGuests(Boolean.valueOf(sp.getString("status", "")));
                saveUser(user);
            } else if (key.equals("telphone")) {
                user.setDisplayPhoneNum(Boolean.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setDisplayPhoneNum");
            } else if (key.equals("status")) {
                // Turning guest status on requires a location description. Without one, the
                // location preference's activity is opened instead, and the flag is saved later by
                // the location branch. Turning it off saves immediately.
                boolean value = Boolean.valueOf(sp.getString(key, ""));
                if (value) {
                    if (TextUtils.isEmpty(user.getLocationDescription())) {
                        onPreferenceClick(findPreference("location"));
                    } else {
                        user.setAcceptGuests(value);
                        saveUser(user);
                        AVAnalytics.onEvent(this, "setAcceptGuests");
                    }
                } else {
                    user.setAcceptGuests(value);
                    saveUser(user);
                    AVAnalytics.onEvent(this, "setAcceptGuests");
                }
            } else if (key.equals("warmshower")) {
                user.setWarmShower(Boolean.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setWarmShower");
            } else if (key.equals("maxguests")) {
                // Integer.valueOf throws on text that is not a decimal integer.
                user.setMaxGuests(Integer.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setMaxGuests");
            } else if (key.equals("laundry")) {
                user.setLaundary(Boolean.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setLaundary");
            } else if (key.equals("storage")) {
                user.setStorage(Boolean.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setStorage");
            } else if (key.equals("couch")) {
                user.setCouch(Boolean.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setCouch");
            } else if (key.equals("beds")) {
                user.setBeds(Boolean.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setBeds");
            } else if (key.equals("camping")) {
                user.setCamping(Boolean.valueOf(sp.getString(key, "")));
                saveUser(user);
                AVAnalytics.onEvent(this, "setCamping");
            } else if (key.equals("hostremark")) {
                user.setHostRemark(sp.getString(key, ""));
                saveUser(user);
                AVAnalytics.onEvent(this, "setHostRemark");
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Launches with the code assigned in setupPreferences so the result can be matched back to
        // this preference. Returning true marks the click as handled.
        Intent intent = preference.getIntent();
        if (intent != null) {
            startActivityForResult(intent, ((IntentPreference) preference).getRequestCode());
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The search starts at the root of the screen.
        onActivityResult(getPreferenceScreen(), requestCode, resultCode, data);
    }

    /**
     * Searches depth-first and stops at the first IntentPreference whose code matches, letting it
     * handle the result. Returns false when no preference owns the code, so such results are
     * dropped.
     */
    private boolean onActivityResult(PreferenceGroup pg, int requestCode, int resultCode, Intent data) {
        int preferenceCount = pg.getPreferenceCount();
        for (int i = 0; i < preferenceCount; ++i) {
            Preference preference = pg.getPreference(i);
            if (preference instanceof IntentPreference) {
                if (((IntentPreference) preference).getRequestCode() == requestCode) {
                    ((IntentPreference) preference).onActivityResult(resultCode, data);
                    return true;
                }
            } else if (preference instanceof PreferenceGroup) {
                if (onActivityResult((PreferenceGroup) preference, requestCode,
                        resultCode, data)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Delivered through the event bus registration made in onCreate. Finishing triggers onDestroy,
     * which unregisters it.
     */
    public void onEvent(WTEvents.LogoutEvent logoutEvent) {
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking is paired with the activity lifecycle here and in onResume.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}

/*
 * Finds on a background thread the users whose cityCode equals the given code and whose
 * acceptGuests flag is true, and posts them on the EventBus as a CityUserEvent. The list is kept
 * in the mUser field, and onPostExecute posts that field. On failure the error is only printed and
 * no event is posted, so subscribers receive nothing.
 */
package com.tallanix.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.tallanix.chat.service.event.CityUserEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GetCityUser{
    private Context context;
    private String citycode;
    private List<AVUser> mUser;
    private ArrayList arrayList;

    /**
     * Constructor.
     */
    public GetCityUser(String citycode, Context context){
        this.citycode = citycode;
        this.context = context;
    }

    /**
     * Fetches data from the server.
     */
    public void fetchUserInfo() {
        arrayList = new ArrayList();
        new AsyncTask<String, Void, FetchResult>() {
            @Override
            protected FetchResult doInBackground(String... params) {
                FetchResult result = new FetchResult();
                AVQuery<AVUser> query = new AVQuery<>("_User");
                query.whereEqualTo("cityCode", params[0]);
                query.whereEqualTo("acceptGuests", true);
                try {
                    mUser = query.find();
                    result.user = mUser;
                    result.exception = null;
                } catch (AVException e) {
                    e.printStackTrace();
                    result.user = null;
                    result.rating = 0;
                    result.exception = e;
                }

                return result;
            }

            @Override
            protected void onPostExecute(FetchResult result) {
                // Posting only on success means a failed query leaves subscribers with no event at
                // all, not even an empty one.
                if (result.exception == null) {
                    EventBus.getDefault().post(new CityUserEvent(mUser));
                }
            }
        }.execute(citycode);
    }

    /**
     * Contains a fetch result.
     */
    private static class FetchResult {
        /**
         * Null whenever exception is set.
         */
        List<AVUser> user;
        double rating;
        AVException exception;
    }

}

package com.tallanix.utils;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Util class for calling cloud functions
 */
public class CloudUtils {
    /**
     * Call cloud function to get host rating of a specific user
     *
     * @param username user's username
     * @return host rating, or 0 if the response cannot be parsed.
     * @throws AVException
     */
    public static double getHostRating(String username) throws AVException {

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        // The cloud function is expected to return a JSON object whose "aveRate" field is a
        // string.
        String result = AVCloud.callFunction("getUserHostRate", params);

        double hostRate;
        try {
            // Only a JSON parse failure falls back to 0. A missing or non-string "aveRate" throws
            // instead.
            hostRate = Double.valueOf((String) ((JSONObject) (new JSONParser().parse(result))).get("aveRate"));
        } catch (ParseException e) {
            hostRate = 0;
            e.printStackTrace();
        }
        return hostRate;
    }

    /**
     * Call cloud function to get guest rating of a specific user
     *
     * @param username user's username
     * @return guest rating, or 0 if the response cannot be parsed.
     * @throws AVException
     */
    public static double getGuestRating(String username) throws AVException {

        Map<String, Object> params = new HashMap<>();
        params.put("username", username);
        // The response has the same shape as in getHostRating, but comes from the guest-rate
        // function.
        String result = AVCloud.callFunction("getUserGuestRate", params);

        double guestRate;
        try {
            guestRate = Double.valueOf((String) ((JSONObject) (new JSONParser().parse(result))).get("aveRate"));
        } catch (ParseException e) {
            guestRate = 0;
            e.printStackTrace();
        }
        return  guestRate;
    }
}

/*
 * Packs a place description, longitude and latitude into one semicolon-separated string. It stores
 * that string in the "location" shared preferences under "default" and splits it back into three
 * parts addressed by the INDEX constants.
 */
package com.tallanix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class LocationUtils {
    public static final int DESCRIPTION_INDEX = 0;
    public static final int LONGITUDE_INDEX = 1;
    public static final int LATITUDE_INDEX = 2;

    /**
     * An empty description followed by longitude 110 and latitude 20.
     */
    public static final String DEFAULT_VALUE = ";110;20";

    public static String combineValue(String description, double lon, double lat) {
        if (description == null) {
            description = "";
        }

        // Replacing semicolons keeps the value at three parts. For "A;B", 1.5 and 2.0, the result
        // is "A B;1.5;2.0".
        description = description.replace(";", " ");

        return description + ";" + lon + ";" + lat;
    }

    public static void setDefaultValue(String description, double lon, double lat, Context
            context) {
        SharedPreferences preferences = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        // commit writes to disk synchronously before returning.
        preferences.edit().putString("default", combineValue(description, lon, lat)).commit();
    }

    public static String getDefaultValue(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("location", Context.MODE_PRIVATE);
        return preferences.getString("default", DEFAULT_VALUE);
    }
    public static String[] parseCombinedValue(String combinedValue) {
        String[] values;
        if (combinedValue == null) {
            values = new String[]{"", "", ""};
        } else {
            // Leading empty parts are kept, so ";110;20" gives "", "110" and "20". Trailing empty
            // parts are dropped, so a value ending in ";" fails the length check.
            values = combinedValue.split(";");
            // Any count other than three, such as a value with no semicolons, becomes three empty
            // strings. A null input gets the same result.
            if (values.length != 3) {
                values = new String[]{"", "", ""};
            }
        }
        return values;
    }
}

/*
 * Static helpers for intents: picking the first non-null of two values and taking the number from
 * a tel: data URI.
 */
package com.ralvidex.ahoy.sdk;

import android.content.Intent;
import android.net.Uri;

public class IntentHelper {
    public static final Object firstNonNull(Object x, Object y) {
        return (x != null ? x : y);
    }

    public static String getDialNumberFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        Uri uri = intent.getData();
        if (uri != null && "tel".equals(uri.getScheme())) {
            String ur = uri.toString();
            // Drops the four characters of "tel:"; for example, tel:5551234 gives "5551234",
            // returned as it appears in the URI string, without decoding.
            return ur.substring(4);
        }
        return null;
    }

    public static final String firstNonNullString(String x, String y) {
        return (String)firstNonNull(x, y);
    }
}

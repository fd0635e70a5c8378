// Stand-in for the SafeDK ad-monitoring SDK's logger, which no registry serves: only the member this project calls.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}

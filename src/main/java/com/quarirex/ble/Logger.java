/*
 * Sends error lines to Android's log under the given tag.
 */
package com.quarirex.ble;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

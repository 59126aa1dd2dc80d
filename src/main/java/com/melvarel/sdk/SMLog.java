package com.melvarel.sdk;

import android.util.Log;

/**
 * Debug logger for the Melvarel SDK methods.
 */
class SMLog {

    /**
     * Display the log as a INFO command
     *
     * @param tag the tag of the log
     * @param msg the message to show
     */
    public static void i(String tag, String msg) {
        // Every method here logs only while SMManager.DEBUG is set and does nothing otherwise.
        if (SMManager.DEBUG) {
            Log.i(tag, msg);
        }
    }

    /**
     * Display the log as a DEBUG command
     *
     * @param tag the tag of the log
     * @param msg the message to show
     */
    public static void d(String tag, String msg) {
        if (SMManager.DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * Display the log as a VERBOSE command
     *
     * @param tag the tag of the log
     * @param msg the message to show
     */
    public static void v(String tag, String msg) {
        if (SMManager.DEBUG) {
            Log.v(tag, msg);
        }
    }


    /**
     * Display the log as a ERROR command
     *
     * @param tag the tag of the log
     * @param msg the message to show
     * @param tr  the throwable that caused this
     */
    public static void e(String tag, String msg, Throwable tr) {
        // Errors are dropped too when DEBUG is off, including the throwable.
        if (SMManager.DEBUG) {
            Log.e(tag, msg, tr);
        }
    }
}

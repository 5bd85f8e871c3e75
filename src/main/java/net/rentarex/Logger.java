/*
 * The library's log: one line a call, at the call's level, naming the method that called.
 */
package net.rentarex;

import android.util.Log;

public final class Logger {

    private static final String TAG = "rentarex";

    public static void verbose() {
        Log.v(TAG, caller());
    }

    public static void debug() {
        Log.d(TAG, caller());
    }

    public static void error() {
        Log.e(TAG, caller());
    }

    private static String caller() {
        StackTraceElement element = new Throwable().getStackTrace()[2];
        return element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber();
    }
}

// Stands for the maker's shared analytics and error logger: activity sessions and events go to the log.
package com.valtaren.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    public static void init(Activity activity) {
        Log.d(TAG, "session " + activity.getClass().getSimpleName());
    }

    public static void start(Activity activity) {
        Log.d(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void stop(Activity activity) {
        Log.d(TAG, "stop " + activity.getClass().getSimpleName());
    }

    // (category, action, label); any of them may be null.
    public static void logEvent(Context context, String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    public static void logError(Context context, String category, String action, String label) {
        Log.e(TAG, category + " / " + action + " / " + label);
    }

    // A dialog with the title, the message and its detail, and an OK button.
    public static void show(Activity activity, String title, String message, String detail) {
        String text = (message == null ? "" : message);
        if (detail != null && detail.length() > 0) {
            text += "\n" + detail;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}

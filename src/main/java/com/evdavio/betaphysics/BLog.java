/*
 * Sends each log event as name/value strings to a remote log endpoint through a background POST
 * and also writes it to the Android log. Events whose second string is "debug" go nowhere.
 * Warnings and exceptions are turned into such pairs and take the same path.
 */
package com.evdavio.betaphysics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class BLog {
    private static final String TAG = "BetaPhysics";

    static void event(String... param_value_list) {
        // The check reads index 1, the value of the first pair, so "mode", "debug" events are
        // dropped before sending or logging.
        if (param_value_list.length >= 2 && param_value_list[1].equals("debug")) return;
        // An AsyncTask can run only once, so each event needs a new task.
        new BackgroundLogAction("https://server.example/app/log.php").execute(param_value_list);
        Log.w(TAG, Arrays.toString(param_value_list));
    }

    static void warning(String message) {
        event("mode", "warning", "message", message);
    }

    /**
     * The caller's pairs come first, followed by mode, message and stack trace. Only the caller's
     * pairs reach Log.e.
     */
    static void exception(Throwable throwable, String... param_value) {
        List<String> list = new ArrayList<>(Arrays.asList(param_value));
        list.addAll(Arrays.asList(
                "mode", "exception",
                "message", throwable.getMessage(),
                "stack", Log.getStackTraceString(throwable)
        ));
        new BackgroundLogAction("https://server.example/app/log.php").execute(list.toArray(new String[list.size()]));

        Log.e(TAG, Arrays.toString(param_value));
    }

    static String str(Object obj) {
        return obj == null ? "null" : obj.toString();
    }

    private static class BackgroundLogAction extends AsyncServerConnection {
        BackgroundLogAction(String url) {
            super(url);
        }

        /**
         * Not calling super skips the base class toast on server failure, and it also means
         * onSuccess is never called.
         */
        @Override
        protected void onPostExecute(ServerResult result) {
            // No user annoying admin notifications!
        }

        @Override
        protected void onSuccess(String reply) {
            // NOP
        }
    }
}

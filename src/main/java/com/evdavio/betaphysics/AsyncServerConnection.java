package com.evdavio.betaphysics;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

/**
 * It provides async connection for use with some goal.
 * This is basic class.
 * If fail status of server is returned the user is warned with toast message.
 * On success {@link #onSuccess(String)} is called.
 */
abstract class AsyncServerConnection extends AsyncTask<String, String, ServerResult> {
    private ServerConnection connection;

    /**
     * @param server_url destination URL of the call.
     */
    AsyncServerConnection(String server_url) {
        connection = new ServerConnection(server_url);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * This is basic version.
     * If fail status of server is returned the user is warned with toast message.
     * On success {@link #onSuccess(String)} is called.
     */
    @Override
    protected void onPostExecute(ServerResult result) {
        super.onPostExecute(result);
        // Any status other than SERVER_OK only shows a toast, and onSuccess is not called.
        if (result.getStatus() != ServerResult.SERVER_OK) {
            // Warn a user.
            Context context = BetaphysicsApplication.get().getApplicationContext();
            // This runs on the UI thread, so a toast may be shown here. The application context
            // avoids needing an activity.
            Toast.makeText(
                    context,
                    context.getResources().getString(R.string.server_error_message),
                    Toast.LENGTH_SHORT).show();
        } else {
            onSuccess(result.getReply());
        }
    }

    @Override
    protected ServerResult doInBackground(String... params) {
        // This runs off the UI thread. The params go straight to the POST call.
        return connection.performPostCall(params);
    }

    /**
     * Called on the success of the current action.
     *
     * @param reply the server reply in JSON.
     */
    protected abstract void onSuccess(String reply);

    /**
     * The stream is read in doInBackground, so this should be set before execute().
     */
    void setFileByteStream(ByteArrayOutputStream imageBytes) {
        connection.setFileByteStream(imageBytes);
    }
}

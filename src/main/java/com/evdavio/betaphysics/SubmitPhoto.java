/*
 * Server request that sends a photo. On success the reply text goes to StateFragment.handleReply
 * marked as current. After execution finishes, the fragment returns to preview, and each stage is
 * logged as an event.
 */
package com.evdavio.betaphysics;

class SubmitPhoto extends com.evdavio.betaphysics.AsyncServerConnection {
    private StateFragment mStateFragment;

    SubmitPhoto(String url, StateFragment fragment) {
        super(url);
        mStateFragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        BLog.event("mode", "action", "type", "start_sending_photo");
    }

    @Override
    protected void onSuccess(String msg) {
        BLog.event("mode", "action", "type", "get_photo_result");
        mStateFragment.handleReply(msg, false);
    }

    @Override
    protected void onPostExecute(ServerResult result) {
        super.onPostExecute(result);
        mStateFragment.previewStart(false);
    }
}

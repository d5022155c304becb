/*
 * Immutable result of a server call: one of three status codes plus the reply text.
 */
package com.evdavio.betaphysics;

class ServerResult {
    static final int SERVER_OK = 0;
    static final int SERVER_NOT_READY = 1;
    static final int SERVER_FAIL = 2;

    private final int mStatus;
    private final String mReply;

    int getStatus() {
        return mStatus;
    }

    String getReply() {
        return mReply;
    }

    ServerResult(int status, String reply) {
        mStatus = status;
        mReply = reply;
    }
}

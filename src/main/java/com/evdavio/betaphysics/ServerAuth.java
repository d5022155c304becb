/*
 * Sends an auth request with the device model and tablet flag through the async connection. When
 * the reply has a JSON "params" object, that object is stored as the server parameters; parse
 * errors are logged, not thrown.
 */
package com.evdavio.betaphysics;

import org.json.JSONObject;

class ServerAuth extends AsyncServerConnection {

    ServerAuth(String url) {
        super (url);
    }

    void sendAuthRequest() {
        this.execute("mode", "auth", "device", BetaphysicsApplication.get().getDeviceModel(), "is_tablet", Boolean.toString(BetaphysicsApplication.get().isTablet()));
    }

    @Override
    protected void onSuccess(String reply) {
        try {
            JSONObject response = new JSONObject(reply);

            if (response.has("params")) {
                BetaphysicsApplication.setServerParams(response.getJSONObject("params"));
            }
        } catch (Exception e) {
            BLog.exception(e);
        }
    }
}

/*
 * Turns a Volley JSON reply into a CallbackListener result. A result code "r" of zero passes the
 * access token to onSuccess. Any other code, or a parse failure, goes to onError as a
 * MilatroError.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessTokenResponseListener implements Response.Listener<JSONObject> {
    public final CallbackListener listener;

    public AccessTokenResponseListener(CallbackListener listener) {
        this.listener = listener;
    }

    public void onResponse(JSONObject jsonObject) {
        try {
            // getInt throws when "r" is missing or not numeric, so such a reply ends in the catch
            // block and is reported with code -1.
            int r = jsonObject.getInt("r");
            if (r == 0) {
                // A reply with no token still succeeds, with an empty string rather than null.
                String accessToken = jsonObject.optString("access_token", "");
                if (listener != null) {
                    listener.onSuccess(accessToken);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, jsonObject.optString("msg", "")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}

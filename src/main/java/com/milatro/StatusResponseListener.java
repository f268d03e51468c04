/*
 * Converts a JSON reply into a StatusListener outcome that carries no payload. Result code zero
 * calls onSuccess; any other code calls onError with that code and the "msg" text.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponseListener implements Response.Listener<JSONObject> {
    public final StatusListener listener;

    public StatusResponseListener(StatusListener listener) {
        this.listener = listener;
    }

    public void onResponse(JSONObject jsonObject) {
        try {
            // A missing or non-integer "r" throws here and is reported as code -1 with the
            // exception message.
            int r = jsonObject.getInt("r");
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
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

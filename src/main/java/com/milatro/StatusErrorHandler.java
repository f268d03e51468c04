/*
 * Turns a Volley error into a StatusListener failure: a non-null listener receives a MilatroError
 * with code -1 and the Volley message.
 */
package com.milatro;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class StatusErrorHandler implements Response.ErrorListener {
    public final StatusListener listener;

    public StatusErrorHandler(StatusListener listener) {
        this.listener = listener;
    }

    public void onErrorResponse(VolleyError volleyError) {
        if (listener != null) {
            listener.onError(new MilatroError(-1, volleyError.getMessage()));
        }
    }
}

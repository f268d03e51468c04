/*
 * Reports any Volley request failure to the CallbackListener as a MilatroError with code -1 and
 * the error's message; with a null listener the failure is silently dropped.
 */
package com.milatro;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

public final class CallbackErrorListener implements Response.ErrorListener {
    public final CallbackListener listener;

    public CallbackErrorListener(CallbackListener listener) {
        this.listener = listener;
    }

    public void onErrorResponse(VolleyError volleyError) {
        if (listener != null) {
            listener.onError(new MilatroError(-1, volleyError.getMessage()));
        }
    }
}

/*
 * Wraps a Volley network failure in a MilatroError with code -1 and the Volley message, and hands
 * it to the CallbackListener's onError when a listener is set.
 */
package com.milatro;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

public final class CallbackErrorHandler implements Response.ErrorListener {
    public final CallbackListener listener;

    public CallbackErrorHandler(CallbackListener listener) {
        this.listener = listener;
    }

    public void onErrorResponse(VolleyError volleyError) {
        if (listener != null) {
            listener.onError(new MilatroError(-1, volleyError.getMessage()));
        }
    }
}

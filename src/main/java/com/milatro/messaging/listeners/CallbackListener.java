/*
 * Result callback of an asynchronous request: onSuccess with the result is required, and onError
 * does nothing unless overridden.
 */
package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(MilatroError error) {
    }
}

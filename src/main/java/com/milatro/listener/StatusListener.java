/*
 * Completion callback of one request: onSuccess is required, while onError and onProgress default
 * to doing nothing.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(MilatroError error) {
    }

    /**
     * Upload progress, from 0 to 100.
     */
    public void onProgress(float percent) {
    }
}

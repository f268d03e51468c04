/*
 * Passes the outcome of an end-call request on to the StatusListener given to its EndCallTask; on
 * failure the base StatusListener handling runs first.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class EndCallListener extends StatusListener {

    public final EndCallTask task;

    public EndCallListener(EndCallTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (task.listener != null) {
            task.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (task.listener != null) {
            task.listener.onError(error);
        }
    }
}

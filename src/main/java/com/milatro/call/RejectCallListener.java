/*
 * When the reject request succeeds, notifies the caller's StatusListener and then reports the
 * ENDED signalling state to the call's listener. On failure, only the error reaches the
 * StatusListener.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class RejectCallListener extends StatusListener {

    public final RejectCallTask task;

    public RejectCallListener(RejectCallTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (task.listener != null) {
            task.listener.onSuccess();
        }
        if (task.call.callListener != null) {
            task.call.callListener.onSignalingStateChange(task.call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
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

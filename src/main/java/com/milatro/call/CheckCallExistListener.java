/*
 * Handles the reply to a call-existence check. It hangs up the task's call when the server returns
 * an error or reports that the call does not exist.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

public final class CheckCallExistListener extends CallbackListener {
    
    public final CheckCallExistTask task;

    public CheckCallExistListener(CheckCallExistTask task) {
        this.task = task;
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        task.call.hangup(null);
    }

    @Override
    public void onSuccess(Object object) {
        boolean exist = (Boolean) object;
        if (!exist) {
            task.call.hangup(null);
        }
    }
}

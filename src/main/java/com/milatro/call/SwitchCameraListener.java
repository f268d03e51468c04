/*
 * When the camera switch is confirmed, flips the call's useSecondaryCamera flag and notifies the
 * task's listener. Errors go through the base StatusListener handling and then to the listener.
 */
package com.milatro.call;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class SwitchCameraListener extends StatusListener {
	
    public final SwitchCameraTask task;

    public SwitchCameraListener(SwitchCameraTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        task.call.useSecondaryCamera = !task.call.useSecondaryCamera;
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

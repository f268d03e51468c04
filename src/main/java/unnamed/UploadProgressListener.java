/*
 * Sits between ProgressMultipartEntity and the caller's StatusListener.
 */
package unnamed;

import com.milatro.listener.StatusListener;

/**
 * Turns the bytes an upload has written into a percent of the task's whole body.
 */
public final class UploadProgressListener {
    public final FileUploadTask task;
    public final StatusListener listener;

    public UploadProgressListener(FileUploadTask task, StatusListener listener) {
        this.task = task;
        this.listener = listener;
    }

    public void transferred(long bytes) {
        if (listener != null) {
            // The percent is bytes times 100 over task.contentLength, so 2500 of 10000 bytes gives
            // 25.0. Without a StatusListener nothing is computed.
            listener.onProgress(bytes * 100f / task.contentLength);
        }
    }
}

/*
 * Reports a plain r and requestId result to the StatusListener registered under requestId: 0 calls
 * onSuccess, and any other value calls onError with the server message. It does the same work as
 * SimpleResultHandler but runs as a Runnable.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

public final class SimpleResultTask implements Runnable {
    public final ChatRequest request;

    public SimpleResultTask(final ChatRequest request) {
        this.request = request;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final int r = this.request.getInt("r");
            final int requestId = this.request.getInt("requestId");
            final StatusListener listener = RequestRegistry.listeners.get(requestId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                // Without a message, the error text defaults to "Error" rather than the empty
                // string SimpleResultHandler uses.
                listener.onError(new MilatroError(r, this.request.optString("message", "Error")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Turns a server call-state packet into a MilatroCall.SignalingState. run reads callId and code,
 * drops the packet when client.calls has no call with that id, and maps the code to a state. It
 * stores the code and state on the call and then tells the call's listener, passing the packet's
 * reason or an empty string.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;

/**
 * Applies a call state pushed by the server to the MilatroCall in client.calls and tells its
 * listener. Ending is left to the app's hangup, which sends nothing at 486 or 603.
 */
public final class CallStateEventTask implements Runnable {
    /**
     * Parsing waits until run, because the constructor only stores the packet and client.
     */
    public final ChatRequest request;
    public final MilatroClient client;

    public CallStateEventTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final MilatroCall call = this.client.calls.get(this.request.getString("callId"));
            // Both callId and code must be present; if either is missing, run throws before any
            // lookup, prints the stack trace and ignores the packet.
            final int code = this.request.getInt("code");
            if (call == null) {
                return;
            }
            // 1000 is a call in progress, as 200; other codes under 400 keep CALLING.
            MilatroCall.SignalingState state = MilatroCall.SignalingState.CALLING;
            // The busy check comes before the general code >= 400 test, so 486 becomes BUSY rather
            // than ENDED; for example, 180 gives RINGING, 404 gives ENDED and 302 stays CALLING.
            if (code == 180 || code == 183) {
                state = MilatroCall.SignalingState.RINGING;
            } else if (code == 200 || code == 1000) {
                state = MilatroCall.SignalingState.ANSWERED;
            } else if (code == 486 || code == 603) {
                state = MilatroCall.SignalingState.BUSY;
            } else if (code >= 400) {
                state = MilatroCall.SignalingState.ENDED;
            }
            // The call is updated before the listener runs, so a listener that reads statusCode or
            // signalingState sees the new values.
            call.statusCode = code;
            call.signalingState = state;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, state, this.request.optString("reason", ""), code, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

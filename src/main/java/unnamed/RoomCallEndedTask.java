/*
 * Looks up the room call by callId in client.roomCalls and, if it is there, marks it ended,
 * reports the change and tears it down. An unknown callId is ignored.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import org.json.JSONException;

/**
 * Ends the MilatroCall2 named by callId when the server ends it or the caller cancels: ENDED to
 * its listener, then the teardown.
 */
public final class RoomCallEndedTask implements Runnable {
    public final ChatRequest request;
    public final MilatroClient client;

    public RoomCallEndedTask(final ChatRequest request, final MilatroClient client) {
        this.request = request;
        this.client = client;
    }

    @Override
    public final void run() {
        this.request.parse();
        try {
            final MilatroCall2 call = this.client.roomCalls.get(this.request.getString("callId"));
            if (call == null) {
                return;
            }
            // The state is set before the listener runs, so a listener that reads
            // call.signalingState sees ENDED. teardown runs only after the listener has returned.
            call.signalingState = MilatroCall2.SignalingState.ENDED;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, MilatroCall2.EndCallCause.NORMAL.getValue(), -1, "");
            }
            call.teardown();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * The lookup by callId happens on the thread that calls handle; a missing callId reads as an empty
 * string, and an unknown id ends the handler with no effect.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

/**
 * The other side ended the call: its listener hears ENDED and the call is finished here, on
 * client.executor like its signaling.
 */
public final class CallStopFromServerHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        request.parse();
        final MilatroCall call = client.calls.get(request.optString("callId", ""));
        if (call == null) {
            return;
        }
        client.executor.execute(() -> {
            // The state is set first and finishCall comes last, so the listener runs while the
            // call is not yet finished and receives code -1.
            call.signalingState = MilatroCall.SignalingState.ENDED;
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
            }
            call.finishCall(true);
        });
    }
}

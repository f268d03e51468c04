/*
 * Registers an incoming call from the packet's callId, fromNumber and toNumber, all of which are
 * required. A missing one throws before anything is stored or announced. The video and phoneCall
 * flags are optional and read as false when absent. The call is put in client.calls before the
 * listener runs, so the app can already find it by id.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.CheckCallExistTask;
import com.milatro.call.MilatroCall;

import java.util.Timer;

import org.json.JSONException;

/**
 * An incoming 1:1 call: it goes into client.calls, the connection listener hears it, and a timer
 * checks later that the server still has it.
 */
public final class CallStartFromServerHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        request.parse();
        try {
            final MilatroCall call = new MilatroCall(client, request.getString("callId"),
                    request.getString("fromNumber"), request.getString("toNumber"), true);
            call.setVideoCall(request.json.optBoolean("video"));
            call.phoneCall = request.json.optBoolean("phoneCall");
            client.calls.put(call.callId, call);
            // A daemon Timer, so the pending existence check never keeps the process alive; it
            // runs once after MilatroCall.checkExistDelay.
            call.timer = new Timer(true);
            call.timer.schedule(new CheckCallExistTask(call), MilatroCall.checkExistDelay);
            if (client.connectionListener != null) {
                client.connectionListener.onIncomingCall(call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

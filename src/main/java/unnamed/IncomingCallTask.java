/*
 * Parses the packet and drops any call id already tracked in client.roomCalls. It then reads the
 * required and optional fields and configures a new MilatroCall2 with them, before passing it to
 * onIncomingCall2.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

/**
 * Builds a MilatroCall2 from an incoming-call packet and hands it to the connection listener.
 */
public final class IncomingCallTask
implements Runnable
{
    public final MilatroClient client;
    public final ChatRequest response;

    public IncomingCallTask(ChatRequest chatRequest, MilatroClient milatroClient) {
        this.response = chatRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.response.parse();
        try {
            // callId, fromNumber, toNumber, video, roomId and roomToken are required; when any is
            // missing the getter throws, and the catch below drops the packet without notice.
            String callId = this.response.getString("callId");
            // A callId already in roomCalls is treated as a duplicate and dropped without notifying
            // anyone.
            if (this.client.roomCalls.get(callId) != null) {
                return;
            }
            String fromNumber = this.response.getString("fromNumber");
            String toNumber = this.response.getString("toNumber");
            boolean video = this.response.getBoolean("video");
            // Aliases and custom data are optional and default to empty strings.
            String fromAlias = this.response.optString("fromAlias", "");
            String toAlias = this.response.optString("toAlias", "");
            String customData = this.response.optString("customDataFromYourServer", "");
            // The roomId value is discarded, but getString still throws when it is missing, so
            // such packets are dropped like others missing a required field.
            this.response.getString("roomId");
            String roomToken = this.response.getString("roomToken");
            MilatroCall2 milatroCall2 = new MilatroCall2(this.client, callId, fromNumber, toNumber);
            milatroCall2.setVideoCall(video);
            milatroCall2.fromAlias = fromAlias;
            milatroCall2.toAlias = toAlias;
            milatroCall2.roomToken = roomToken;
            milatroCall2.customData = customData;
            MilatroConnectionListener milatroConnectionListener = this.client.connectionListener;
            // With no connection listener set, the call object is built and then dropped.
            if (milatroConnectionListener != null) {
                milatroConnectionListener.onIncomingCall2(milatroCall2);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Callbacks for connection, incoming-call and custom-message events, all with empty bodies so a
 * subclass overrides only the events it needs; onIncomingCall2 receives room-based MilatroCall2
 * calls.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

public abstract class MilatroConnectionListener {
    /**
     * The server accepted the access token; client.getUserId() is set.
     */
    public void onConnectionConnected(MilatroClient client) {
    }

    public void onConnectionError(MilatroClient client, MilatroError error) {
    }

    public void onIncomingCall(MilatroCall call) {
    }

    public void onIncomingCall2(MilatroCall2 call) {
    }

    public void onCustomMessage(String from, JSONObject message) {
    }
}

/*
 * Rejects a call. It registers a RejectCallListener under a newly issued request id, sends call
 * state 486 for the call, and finishes the call locally without waiting for the server's reply.
 */
package com.milatro.call;

import com.milatro.listener.StatusListener;

import unnamed.ChatRequests;
import unnamed.RequestRegistry;

public final class RejectCallTask implements Runnable {
	
    public final StatusListener listener;

    public final MilatroCall call;

    public RejectCallTask(MilatroCall call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {
        int requestId;
        synchronized (RequestRegistry.listenerLock) {
            requestId = ++RequestRegistry.requestIdSeed;
            // Stored on the call because sendCallState below reads the id from call.requestId.
            call.requestId = requestId;
        }
        RequestRegistry.listeners.put(requestId, new RejectCallListener(this));
        ChatRequests.sendCallState(call.client, call.requestId, call.callId, 486);
        call.finishCall(true);
    }
}

/*
 * Ends a call. When the call has an id, is not already ended and its status is not 486, 603 or
 * 487, it registers an EndCallListener under a fresh request id, reports ENDED to the call
 * listener, and sends either a CALL_STOP request or call state 486. After that, in every case that
 * does not throw, it marks the call 487 and ENDED, cleans up and finishes the call.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import unnamed.ChatRequest;
import unnamed.ChatRequests;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.RequestParams;
import unnamed.RequestRegistry;

public final class EndCallTask implements Runnable {
	
    public final StatusListener listener;

    public final MilatroCall call;

    public EndCallTask(MilatroCall call, StatusListener listener) {
        this.call = call;
        this.listener = listener;
    }

    @Override
    public void run() {

        if (call.client == null) {
            // Throws before any call state is changed when the call has no client.
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        // Calls already at one of these statuses skip all signalling and are only cleaned up
        // locally.
        if (call.callId != null && !call.isEnded && call.statusCode != 486 && call.statusCode != 603
                && call.statusCode != 487) {
            int requestId;
            synchronized (RequestRegistry.listenerLock) {
                requestId = ++RequestRegistry.requestIdSeed;
                // The id is stored on the call because the messages sent below read it from
                // call.requestId.
                call.requestId = requestId;
            }
            RequestRegistry.listeners.put(requestId, new EndCallListener(this));
            if (call.callListener != null) {
                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
            }
            // Incoming calls, and calls with status 1000 or 200, are stopped with CALL_STOP. Other
            // outgoing calls are ended by sending call state 486 instead.
            if (call.isIncoming || call.statusCode == 1000 || call.statusCode == 200) {
                MilatroClient client = call.client;
                ChatRequest request = new ChatRequest(MessageType.CALL_STOP);
                RequestParams.put(call.requestId, request, "requestId", "callId", call.callId);
                MessageSender sender = client.messageSender;
                if (sender != null) {
                    sender.send(request);
                }
            } else {
                ChatRequests.sendCallState(call.client, call.requestId, call.callId, 486);
            }
        }
        // Setting 487 here means a second run sees status 487 and skips the sending branch.
        call.statusCode = 487;
        call.signalingState = MilatroCall.SignalingState.ENDED;
        call.cleanup();
        call.finishCall(true);
    }
}

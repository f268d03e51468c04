/*
 * Timer job that asks the server whether a call still exists. Each run takes a new request id and
 * registers a CheckCallExistListener under it in the client's pending listeners. It then sends a
 * CHECK_EXIST_CALL request carrying that id and the call id.
 */
package com.milatro.call;

import com.milatro.MilatroClient;

import java.util.TimerTask;

import unnamed.ChatRequest;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.RequestParams;
import unnamed.RequestRegistry;

public final class CheckCallExistTask extends TimerTask {
	
    public final MilatroCall call;

    public CheckCallExistTask(MilatroCall call) {
        this.call = call;
    }

    @Override
    public void run() {
        int requestId;
        // The id is incremented under the shared lock, so code that increments it under this lock
        // gets distinct ids.
        synchronized (RequestRegistry.listenerLock) {
            requestId = ++RequestRegistry.requestIdSeed;
        }
        call.client.pendingListeners.put(requestId, new CheckCallExistListener(this));
        MilatroClient client = call.client;
        ChatRequest request = new ChatRequest(MessageType.CHECK_EXIST_CALL);
        RequestParams.put(requestId, request, "requestId", "callId", call.callId);
        MessageSender sender = client.messageSender;
        if (sender != null) {
            sender.send(request);
        }
    }
}

/*
 * Thin dispatch for a room call end packet, leaving the call lookup and the teardown to the task
 * on the executor.
 */
package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; RoomCallEndedTask is run through executor.execute.
 */
public final class RoomCallEndedHandler
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.executor.execute(new RoomCallEndedTask(chatRequest, milatroClient));
    }
}

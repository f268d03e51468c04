package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; SimpleResultTask is run through executor.execute.
 */
public final class ServerEventHandler
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.executor.execute(new SimpleResultTask(chatRequest));
    }
}

package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; SimpleResultTask is run through l.execute.
 */
public final class ServerEventHandler
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.l.execute(new SimpleResultTask(chatRequest));
    }
}

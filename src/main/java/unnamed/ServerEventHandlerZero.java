package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; RequestTaskZero is run through l.execute.
 */
public final class ServerEventHandlerZero
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.l.execute(new RequestTaskZero(chatRequest, milatroClient));
    }
}

package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; the response is passed on through l.execute.
 */
public final class ResponseDispatcher
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.l.execute(new SimpleResultTask(chatRequest));
    }
}

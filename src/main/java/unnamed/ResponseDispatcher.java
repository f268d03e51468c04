package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; the response is passed on through executor.execute.
 */
public final class ResponseDispatcher
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.executor.execute(new SimpleResultTask(chatRequest));
    }
}

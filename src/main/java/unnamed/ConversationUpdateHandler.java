package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; CallRunnable is run through executor.execute.
 */
public final class ConversationUpdateHandler
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.executor.execute(new CallRunnable(chatRequest, milatroClient));
    }
}

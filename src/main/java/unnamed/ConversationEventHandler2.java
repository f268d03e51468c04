package unnamed;

import com.milatro.MilatroClient;

/**
 * Nothing is parsed here; DeleteConversationTask is run through executor.execute.
 */
public final class ConversationEventHandler2
extends PacketHandler
{
    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient milatroClient) {
        milatroClient.executor.execute(new DeleteConversationTask(chatRequest, milatroClient));
    }
}

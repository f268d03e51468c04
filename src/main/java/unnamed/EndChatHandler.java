package unnamed;

import com.milatro.MilatroClient;

/**
 * Turns an end-chat packet into a SimpleResultTask.
 */
public final class EndChatHandler extends PacketHandler {
    @Override
    public final void handle(ChatRequest request, MilatroClient milatroClient) {
        // Work is passed through execute instead of running in handle.
        milatroClient.executor.execute(new SimpleResultTask(request));
    }
}

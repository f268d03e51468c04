package unnamed;

import com.milatro.MilatroClient;

public final class UpdateConversationHandler extends PacketHandler {

    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient client) {
        // Work goes to client.l instead of running inline.
        client.l.execute(new SimpleResultTask(chatRequest));
    }
}

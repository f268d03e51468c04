package unnamed;

import com.milatro.MilatroClient;

public final class SendMessageHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        // No parsing is done here. The request goes to SendMessageResponseTask through
        // client.executor.execute.
        client.executor.execute(new SendMessageResponseTask(request, client));
    }
}

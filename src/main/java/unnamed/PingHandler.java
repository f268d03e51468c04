package unnamed;

import com.milatro.MilatroClient;

public final class PingHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        // Every ping is answered with a new PING request. Nothing is sent when client.messageSender
        // is null.
        final ChatRequest pong = new ChatRequest(MessageType.PING);
        final MessageSender sender = client.messageSender;
        if (sender != null) {
            sender.send(pong);
        }
    }
}

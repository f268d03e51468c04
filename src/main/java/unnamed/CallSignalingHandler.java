package unnamed;

import com.milatro.MilatroClient;

public final class CallSignalingHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        // No parsing is done here. The request goes to CallSignalingTask through
        // client.executor.execute.
        client.executor.execute(new CallSignalingTask(request, client));
    }
}

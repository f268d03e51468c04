package unnamed;

import com.milatro.MilatroClient;

public final class SimpleResultDispatcher extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        // No parsing is done here. The request goes to SimpleResultTask through
        // client.executor.execute.
        client.executor.execute(new SimpleResultTask(request));
    }
}

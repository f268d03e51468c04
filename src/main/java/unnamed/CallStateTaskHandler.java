package unnamed;

import com.milatro.MilatroClient;

public final class CallStateTaskHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        // No parsing is done here. The request goes to CallStateUpdateTask through
        // client.executor.execute.
        client.executor.execute(new CallStateUpdateTask(request, client));
    }
}

package unnamed;

import com.milatro.MilatroClient;

public final class TrackEventHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        // No parsing is done here. The request goes to TrackEventTask through
        // client.executor.execute.
        client.executor.execute(new TrackEventTask(request, client));
    }
}

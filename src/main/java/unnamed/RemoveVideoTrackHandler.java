package unnamed;

import com.milatro.MilatroClient;

public final class RemoveVideoTrackHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        // No parsing is done here. The request goes to RemoveVideoTrackTask through
        // client.executor.execute.
        client.executor.execute(new RemoveVideoTrackTask(request, client));
    }
}

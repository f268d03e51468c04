/*
 * Hands the push token register reply, unparsed, to a PushRegisterTask on client.executor.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class PushTokenRegisterHandler extends PacketHandler {
    @Override
    public final void handle(final ChatRequest request, final MilatroClient client) {
        client.executor.execute(new PushRegisterTask(request, client));
    }
}

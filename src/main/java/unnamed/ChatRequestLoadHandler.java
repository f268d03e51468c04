/*
 * Runs a SimpleResultTask for the packet on client.executor; the client itself is not passed to
 * the task.
 */
package unnamed;

import com.milatro.MilatroClient;

public final class ChatRequestLoadHandler extends PacketHandler {

    @Override
    public final void handle(ChatRequest chatRequest, MilatroClient client) {
        // Work goes to client.executor instead of running inline.
        client.executor.execute(new SimpleResultTask(chatRequest));
    }
}

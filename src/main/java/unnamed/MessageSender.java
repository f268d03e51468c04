package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes packets to the client's socket, one JSON object a line.
 */
public final class MessageSender {
    private final OutputStream out;

    public MessageSender(OutputStream out) {
        this.out = out;
    }

    public synchronized void send(ChatRequest request) {
        try {
            out.write((request.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

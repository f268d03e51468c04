/*
 * Queues outgoing packets on a single writer thread, so send never blocks on the socket and
 * packets leave in the order of the calls.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes packets to the client's socket, one JSON object a line, on a thread of its own in the
 * order they were sent.
 */
public final class MessageSender {
    private final OutputStream out;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    public MessageSender(OutputStream out) {
        this.out = out;
    }

    public void send(ChatRequest request) {
        // The line is encoded on the caller's thread, so the packet's state at the moment of send
        // is what goes out. The newline ends each JSON object.
        byte[] line = (request.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        writer.execute(() -> {
            try {
                out.write(line);
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}

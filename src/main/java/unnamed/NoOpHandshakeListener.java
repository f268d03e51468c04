/*
 * Receives TLS handshake-completed notifications and ignores them, because the method body is
 * empty.
 */
package unnamed;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public final class NoOpHandshakeListener implements HandshakeCompletedListener {
    @Override
    public final void handshakeCompleted(HandshakeCompletedEvent event) {
    }
}

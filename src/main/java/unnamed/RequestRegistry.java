/*
 * Process-wide static maps shared by the packet handlers; listeners holds StatusListeners keyed by
 * request id, which the delete and push-register replies look up by the packet's requestId.
 */
package unnamed;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.MilatroObject;
import com.milatro.video.MilatroScreenCapture;

import java.util.concurrent.ConcurrentHashMap;

public final class RequestRegistry {
    /**
     * Whole seconds since the epoch at class load, minus a fixed constant.
     */
    public static int requestIdSeed = (int)(System.currentTimeMillis() / 1000L) - 1394583259;
    public static Integer timeoutMillis = 45000;
    public static final Object listenerLock = new Object();
    public static final Object objectLock = new Object();
    public static ConcurrentHashMap<Integer, StatusListener> listeners = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<Integer, MilatroObject> objects;
    public static ConcurrentHashMap<String, MilatroScreenCapture> screenCaptures;

    static {
        objects = new ConcurrentHashMap<>();
        screenCaptures = new ConcurrentHashMap<>();
    }
}

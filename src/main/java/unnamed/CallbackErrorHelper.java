/*
 * Wraps code and message in a MilatroError and passes it to onError; listener must not be null.
 */
package unnamed;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

public final class CallbackErrorHelper {
    public static void notifyError(int code, String message, StatusListener listener) {
        listener.onError(new MilatroError(code, message));
    }
}

/*
 * Handles the server's reply to a push-token registration. It maps r to registered or fail and
 * tells the StatusListener stored under requestId. It then rewrites the stored token record for
 * this app's package with the new status. The record is JSON holding token and status, kept in
 * PushTokenStore under push_register_ followed by the package name.
 */
package unnamed;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushRegisterTask
implements Runnable
{
    public final MilatroClient client;
    public final ChatRequest response;

    public PushRegisterTask(ChatRequest chatRequest, MilatroClient milatroClient) {
        this.response = chatRequest;
        this.client = milatroClient;
    }

    @Override
    public final void run() {
        this.response.parse();
        try {
            int result = this.response.getInt("r");
            int requestId = this.response.getInt("requestId");
            Context context = this.client.context;
            String key = "push_register_" + context.getPackageName();
            boolean registered = false;
            String status;
            String message;
            // result 2 counts as registered as well
            if (result != 0 && result != 2) {
                status = "fail";
                message = "Fail to register push token. Package name is not configured.";
            } else {
                registered = true;
                status = "registered";
                message = "Push token is registered successfully.";
            }
            // The listener is called before the store is touched, so it hears the outcome even
            // when the store update below fails or is skipped.
            StatusListener statusListener = RequestRegistry.listeners.get(requestId);
            if (statusListener != null) {
                if (registered) {
                    statusListener.onSuccess();
                } else {
                    statusListener.onError(new MilatroError(result, message));
                }
            }
            PushTokenStore.from(context);
            String stored = PushTokenStore.load(key);
            // With no stored record there is no token to update, so nothing is written.
            if (stored == null) {
                return;
            }
            // The stored value must be JSON with a token key; otherwise JSONException skips the
            // write.
            String token = new JSONObject(stored).getString("token");
            PushTokenStore.from(context);
            String value = null;
            JSONObject payload = new JSONObject();
            try {
                payload.put("token", token);
                payload.put("status", status);
                value = payload.toString();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the status changes; the token read above is written back under the same key.
            PushTokenStore.editor.putString(key, value);
            PushTokenStore.editor.commit();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Sends one registration POST built from the user's fields and the client's current user id.
 * Success and error responses both feed a single UserRegistrationListener, which receives this
 * task and, through it, the caller's listener.
 */
package com.milatro;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import org.json.JSONObject;

import unnamed.ServerConfig;

/**
 * Posts the user to {baseUrl}/v1/user/register; UserRegistrationListener saves it locally once the
 * server answers r 0.
 */
public final class UserRegistrationTask implements Runnable {
    public final MilatroClient client;
    public final User user;
    public final StatusListener listener;

    public UserRegistrationTask(MilatroClient client, User user, StatusListener listener) {
        this.client = client;
        this.user = user;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The REST body uses snake_case keys. A null field is left out, because json drops null
        // values.
        JSONObject body = MilatroClient.json("userId", client.getUserId(), "display_name", user.getName(), "email", user.getEmail(),
                "avatar_url", user.getAvatarUrl(), "phone", user.getPhone());
        StatusListener saver = new UserRegistrationListener(this, user);
        client.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, ServerConfig.getInstance().baseUrl + "/v1/user/register",
                body, new StatusResponseListener(saver), new StatusErrorHandler(saver)));
    }
}

/*
 * Parses a chat profile reply into a ChatProfile with its list of queues and delivers it to a
 * CallbackListener. A zero result code "r" means success: the optional "chatProfile" object fills
 * the profile's fields, and the optional "queues" array becomes Queue entries. A nonzero code
 * reports the server's "msg" text. Any JSONException thrown while reading reports code -1 with the
 * exception message.
 */
package com.milatro;

import com.android.volley.Response;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.Queue;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatProfileResponseListener implements Response.Listener<JSONObject> {
    public final CallbackListener listener;

    public ChatProfileResponseListener(CallbackListener listener) {
        this.listener = listener;
    }

    public void onResponse(JSONObject jsonObject) {
        try {
            int r = jsonObject.getInt("r");
            if (r == 0) {
                // The profile is created even when "chatProfile" is absent, so success can deliver
                // an object that still has its default field values.
                ChatProfile chatProfile = new ChatProfile();

                // Lấy đối tượng ChatProfile
                JSONObject chatProfileObject = jsonObject.optJSONObject("chatProfile");
                if (chatProfileObject != null) {
                    chatProfile.id = chatProfileObject.optString("id", "");
                    chatProfile.portal = chatProfileObject.optString("portal", "");
                    // project_id and auto_create_ticket are read with getInt, so unlike the other
                    // fields a missing or non-numeric value throws and turns the whole reply into
                    // a -1 error.
                    chatProfile.projectId = chatProfileObject.getInt("project_id");
                    chatProfile.language = chatProfileObject.optString("language", "");
                    chatProfile.background = chatProfileObject.optString("background", "");
                    // Only the value 1 counts as true, for this flag and for the optInt flags
                    // below; for example 2 or 0 both give false.
                    chatProfile.autoCreateTicket = chatProfileObject.getInt("auto_create_ticket") == 1;
                    chatProfile.popupAnswerUrl = chatProfileObject.optString("popup_answer_url", "");
                    // optInt without a fallback gives 0 when the key is missing.
                    chatProfile.agentMaxServe = chatProfileObject.optInt("agent_max_serve");
                    chatProfile.enabled = chatProfileObject.optInt("enabled", 0) == 1;
                    chatProfile.businessHourId = chatProfileObject.optString("business_hour_id", "");
                    chatProfile.hour = chatProfileObject.optString("hour", "");
                    chatProfile.facebookAsLivechat = chatProfileObject.optInt("facebook_as_livechat", 0) == 1;
                    chatProfile.zaloAsLivechat = chatProfileObject.optInt("zalo_as_livechat", 0) == 1;
                    chatProfile.logoUrl = chatProfileObject.optString("logo_url", "");
                }

                // Lấy mảng JSON
                JSONArray queuesArray = jsonObject.optJSONArray("queues");
                // A missing or empty array leaves chatProfile.queues untouched rather than
                // assigning an empty list.
                if (queuesArray != null && queuesArray.length() != 0) {
                    ArrayList<Queue> queues = new ArrayList<>();
                    for (int i = 0; i < queuesArray.length(); i++) {
                        // getJSONObject throws if an element is not an object, which fails the
                        // entire reply instead of skipping that entry.
                        JSONObject item = queuesArray.getJSONObject(i);
                        Queue queue = new Queue();
                        queue.id = item.optString("id", "");
                        queue.name = item.optString("name", "");
                        queues.add(queue);
                    }
                    chatProfile.queues = queues;
                }

                if (listener != null) {
                    listener.onSuccess(chatProfile);
                }
            } else {
                if (listener != null) {
                    listener.onError(new MilatroError(r, jsonObject.optString("msg", "")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(new MilatroError(-1, e.getMessage()));
            }
        }
    }
}

/*
 * Wraps one protocol packet as a JSON object. An outgoing packet starts with service set and gains
 * fields through put. An incoming packet holds only its code and raw line until parse turns that
 * into json for the getters. With no body, the getters throw JSONException, so handlers can catch
 * it in the same try that catches missing fields.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One packet of the socket protocol: a JSON object whose "service" is the MessageType code.
 * Outgoing packets are built with put; incoming ones keep the raw line until parse() is called.
 */
public final class ChatRequest {
    /**
     * The MessageType code, known without parsing the body.
     */
    public final int code;
    /**
     * Null for packets built here.
     */
    public final String raw;
    /**
     * Null for an incoming packet until parse succeeds; it stays null if raw is not JSON.
     */
    public JSONObject json;

    public ChatRequest(MessageType type) {
        this.code = type.code;
        this.raw = null;
        this.json = new JSONObject();
        put("service", type.code);
    }

    public ChatRequest(int code, String raw) {
        this.code = code;
        this.raw = raw;
    }

    /**
     * Turns the raw line into json once; a line that is not JSON leaves json null.
     */
    public void parse() {
        // Repeat calls do nothing once json is set, so any handler can call parse without checking
        // first.
        if (json == null && raw != null) {
            try {
                json = new JSONObject(raw);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject body() throws JSONException {
        // Turns a missing body into a JSONException, so an unparsed packet fails the same way as a
        // missing field.
        if (json == null) {
            throw new JSONException("No packet body");
        }
        return json;
    }

    public Object get(String key) throws JSONException {
        return body().get(key);
    }

    public String getString(String key) throws JSONException {
        return body().getString(key);
    }

    public int getInt(String key) throws JSONException {
        return body().getInt(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return body().getBoolean(key);
    }

    public JSONArray getJsonArray(String key) throws JSONException {
        // optJSONArray returns null for a missing or non-array field instead of throwing, unlike
        // the other getters.
        return body().optJSONArray(key);
    }

    public String optString(String key, String fallback) {
        // Never throws: with no body or no such key, the fallback is returned.
        return json == null ? fallback : json.optString(key, fallback);
    }

    @Override
    public String toString() {
        // An outgoing packet serializes its json; an incoming packet that was never parsed prints
        // its raw line.
        return json != null ? json.toString() : raw;
    }
}

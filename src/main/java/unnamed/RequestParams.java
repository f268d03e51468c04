/*
 * Writes a request id and one other value into a request in two puts, for example requestId 12 and
 * convId c1.
 */
package unnamed;

public final class RequestParams {
    /**
     * Puts the request id under key1 and value2 under key2.
     */
    public static void put(int requestId, ChatRequest request, String key1, String key2, Object value2) {
        request.put(key1, requestId);
        request.put(key2, value2);
    }
}

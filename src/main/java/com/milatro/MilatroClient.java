/*
 * Runs the chat client. connect opens a TLS socket on the single executor thread, sends AUTHEN and
 * starts a daemon reader. The reader parses each incoming line as JSON and dispatches it to
 * PacketHandler.handlers by its service code. Outgoing requests first take an id from listen,
 * which parks a StatusListener in the static RequestRegistry.listeners or a CallbackListener in
 * this client's pendingListeners. The packet then goes out through messageSender, which stays null
 * until connect's task has run, so anything sent earlier is dropped. Profile, token and
 * registration calls go over REST through a lazily built Volley queue instead of the socket.
 */
package com.milatro;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatProfile;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.ConversationFilter;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.ConversationEndedListener;
import com.milatro.messaging.listeners.UserTypingEventListener;
import com.milatro.messaging.User;
import com.milatro.video.MilatroRoom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatDatabase;
import unnamed.ChatRequest;
import unnamed.ChatRequests;
import unnamed.FileUploadTask;
import unnamed.MessageSender;
import unnamed.MessageType;
import unnamed.NoOpHandshakeListener;
import unnamed.PacketHandler;
import unnamed.PushTokenStore;
import unnamed.RequestRegistry;
import unnamed.ServerConfig;
import unnamed.StringPair;

/**
 * The SDK's entry point: one TLS connection to the server from ServerConfig. Packets read from it
 * go to PacketHandler.handlers by code; tasks run on executor.
 */
public class MilatroClient {
    /**
     * There is one thread, so connecting, call tasks and other queued work run one at a time in
     * the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds 1:1 calls by callId; MilatroCall.finishCall removes a call's entry.
     */
    public final ConcurrentHashMap<String, MilatroCall> calls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroCall2> roomCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, MilatroRoom> rooms = new ConcurrentHashMap<>();
    /**
     * Holds CallbackListeners waiting for a reply, keyed by the request id that listen returned.
     */
    public final ConcurrentHashMap<Integer, CallbackListener> pendingListeners = new ConcurrentHashMap<>();
    /**
     * Signaling kept for a call until it is answered, keyed by callId followed by deviceId.
     */
    public final ConcurrentHashMap<String, List<StringPair>> signalings = new ConcurrentHashMap<>();
    public final Context context;
    public String accessToken;
    public ChangeEventListener changeEventListener;
    public UserTypingEventListener userTypingEventListener;
    public ConversationEndedListener conversationEndedListener;
    public MilatroConnectionListener connectionListener;
    public MessageSender messageSender;
    /**
     * volatile, so a thread polling getUserId sees a value that was set on another thread.
     */
    private volatile String userId;
    /**
     * Created on first use by getRequestQueue.
     */
    private RequestQueue requestQueue;

    public MilatroClient(Context context) {
        this.context = context;
    }

    /**
     * Ids come from one static counter guarded by RequestRegistry.listenerLock and shared by both
     * listen variants and by call signaling. The pre-increment means a seed of 5 hands out 6 next.
     */
    public static int nextRequestId() {
        synchronized (RequestRegistry.listenerLock) {
            return ++RequestRegistry.requestIdSeed;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setConnectionListener(MilatroConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setChangeEventListener(ChangeEventListener listener) {
        this.changeEventListener = listener;
    }

    public void setUserTypingEventListener(UserTypingEventListener listener) {
        this.userTypingEventListener = listener;
    }

    public void setConversationEndedListener(ConversationEndedListener listener) {
        this.conversationEndedListener = listener;
    }

    /**
     * Opens the socket and authenticates with the token; the AUTHEN reply tells the connection
     * listener.
     */
    public void connect(String accessToken) {
        this.accessToken = accessToken;
        // The socket work runs on the executor, so connect returns before the connection exists.
        executor.execute(() -> {
            try {
                ServerConfig config = ServerConfig.getInstance();
                SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(config.host, config.port);
                socket.addHandshakeCompletedListener(new NoOpHandshakeListener());
                // The handshake completes here, before any write; if it fails, an IOException goes
                // to the catch below.
                socket.startHandshake();
                // messageSender is set before the reader starts and before AUTHEN is sent, so the
                // packet has a sender and the reply has a reader.
                messageSender = new MessageSender(socket.getOutputStream());
                Thread reader = new Thread(() -> read(socket), "milatro-reader");
                // The reader is a daemon thread, so a reader blocked on the socket never keeps the
                // process alive.
                reader.setDaemon(true);
                reader.start();
                // The AUTHEN packet carries a fresh request id and the token; no listener is
                // registered under that id.
                ChatRequest request = new ChatRequest(MessageType.AUTHEN);
                request.put("requestId", nextRequestId());
                request.put("token", accessToken);
                messageSender.send(request);
            } catch (IOException e) {
                if (connectionListener != null) {
                    connectionListener.onConnectionError(this, new MilatroError(-1, e.getMessage()));
                }
            }
        });
    }

    private void read(SSLSocket socket) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Each line is one packet. readLine returns null when the server closes the stream,
            // which ends the loop and closes the reader.
            while ((line = in.readLine()) != null) {
                try {
                    // The line is parsed once to find its service code and is then passed whole to
                    // ChatRequest.
                    ChatRequest request = new ChatRequest(new JSONObject(line).getInt("service"), line);
                    // Handlers run on this reader thread, one packet at a time, in arrival order.
                    PacketHandler handler = PacketHandler.handlers.get(request.code);
                    if (handler != null) {
                        handler.handle(request, this);
                    }
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps a call's signaling until the call is answered.
     */
    public void keepSignaling(String key, StringPair signaling) {
        // computeIfAbsent creates the list for a new key atomically. CopyOnWriteArrayList keeps
        // arrival order and allows adds from another thread while the list is being iterated.
        signalings.computeIfAbsent(key, ignored -> new CopyOnWriteArrayList<>()).add(signaling);
    }

    public void getConversationFromServer(String conversationId, CallbackListener<Conversation> listener) {
        send(MessageType.GET_CONVERSATION, listen(listener), "convId", conversationId);
    }

    /**
     * Volley's queue for the REST calls, made on first use.
     */
    public synchronized RequestQueue getRequestQueue() {
        // The method is synchronized on the client, so concurrent first calls create only one
        // queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    /**
     * GET {baseUrl}/v1/chatprofile?key=...
     */
    public void getChatProfile(String key, CallbackListener<ChatProfile> listener) {
        // The key is URL-encoded as UTF-8, so a key of "a b" is sent as a+b.
        String url = ServerConfig.getInstance().baseUrl + "/v1/chatprofile?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
        // The cast selects the constructor that takes a JSONObject body; passing null means the
        // GET has no body.
        getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new ChatProfileResponseListener(listener), new CallbackErrorListener(listener)));
    }

    /**
     * POST {baseUrl}/v1/access_token {key, userId}; the token is what connect takes.
     */
    public void getAccessToken(String key, String userId, CallbackListener<String> listener) {
        getRequestQueue().add(new JsonObjectRequest(Request.Method.POST, ServerConfig.getInstance().baseUrl + "/v1/access_token",
                json("key", key, "userId", userId), new AccessTokenResponseListener(listener), new CallbackErrorHandler(listener)));
    }

    public void registerUser(User user, StatusListener listener) {
        // run is called directly on the caller's thread; it only queues the POST on Volley.
        new UserRegistrationTask(this, user, listener).run();
    }

    /**
     * A JSON object of the given key, value pairs.
     */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        // Pairs alternate key and value, and keys must be Strings. With an odd count, reading the
        // last key's value throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            try {
                // put with a null value removes the key, so json("key", "k", "userId", null)
                // yields {"key":"k"}.
                object.put((String) pairs[i], pairs[i + 1]);
            } catch (JSONException e) {
                // A pair that put rejects, such as a NaN number, is printed and left out.
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * A new request id with the listener waiting under it in RequestRegistry.listeners.
     */
    public static int listen(StatusListener listener) {
        // A null listener still uses up a request id.
        int requestId = nextRequestId();
        if (listener != null) {
            // This registry is static and shared by every client instance, unlike
            // pendingListeners.
            RequestRegistry.listeners.put(requestId, listener);
        }
        return requestId;
    }

    /**
     * A new request id with the listener waiting under it in pendingListeners.
     */
    public int listen(CallbackListener<?> listener) {
        int requestId = nextRequestId();
        if (listener != null) {
            pendingListeners.put(requestId, listener);
        }
        return requestId;
    }

    /**
     * Sends a packet of this type with requestId and the given key, value pairs.
     */
    private void send(MessageType type, int requestId, Object... pairs) {
        ChatRequest request = new ChatRequest(type);
        request.put("requestId", requestId);
        for (int i = 0; i < pairs.length; i += 2) {
            // Follows the same alternating rule as json: send(GET_CONVERSATION, 7, "convId", "c1")
            // builds a packet with requestId 7 and convId c1.
            request.put((String) pairs[i], pairs[i + 1]);
        }
        // Before connect's task has set messageSender, the packet is dropped, and its listener
        // stays registered with no reply coming.
        if (messageSender != null) {
            messageSender.send(request);
        }
    }

    /**
     * Stores the message as SENDING under a new local id and raises INSERT, then sends it; a photo,
     * video, audio or file is uploaded first.
     */
    public void sendMessage(Message message, StatusListener listener) {
        // A new random UUID is drawn on each call, so sending the same Message object twice gives
        // it a new local id each time.
        message.localId = UUID.randomUUID().toString();
        // This is null until the user id has been set.
        message.clientId = getUserId();
        message.msgType = Message.MsgType.SEND;
        message.setState(Message.State.SENDING);
        // The row is stored and INSERT is raised on the caller's thread before any network work,
        // so the message exists locally even if sending fails.
        ChatDatabase.getInstance(context).insertMessage(message);
        if (changeEventListener != null) {
            changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
        }
        // The same request id is passed to either the upload task or the chat request, so the
        // listener is tied to this message's send.
        int requestId = listen(listener);
        switch (message.getType()) {
            // Photo, video, audio and file messages go through FileUploadTask; every other type,
            // such as TEXT, is sent at once.
            case PHOTO:
            case VIDEO:
            case AUDIO:
            case FILE:
                new FileUploadTask(this, requestId, message).execute();
                break;
            default:
                ChatRequests.sendChatMessage(this, requestId, message);
        }
    }

    public void getConversations(long lastUpdateGreater, long lastUpdateSmaller, int limit, boolean loadAllConversations, boolean unread, String oaId,
                                 List<Conversation.ChannelType> channelTypes, ConversationFilter.ConversationFilterChatSupportStatus status,
                                 CallbackListener<List<Conversation>> listener) {
        ChatRequests.sendConversationLoad(listen(listener), this, lastUpdateGreater, lastUpdateSmaller, limit, loadAllConversations, unread, oaId, channelTypes, status);
    }

    public void getMessages(String convId, long seqGreater, long seqSmaller, int limit, String sort, int loadDeletedMessage, int loadDeletedMessageContent,
                            boolean allowToLoadHistory, CallbackListener<List<Message>> listener) {
        ChatRequests.sendMessageLoad(listen(listener), this, convId, seqGreater, seqSmaller, limit, sort, loadDeletedMessage, loadDeletedMessageContent, allowToLoadHistory);
    }

    public void getMessagesByIds(String convId, String[] messageIds, CallbackListener<List<Message>> listener) {
        // Arrays.asList keeps the ids in their given order in the JSON array; a null array throws
        // NullPointerException.
        send(MessageType.GET_MESSAGES_INFO, listen(listener), "convId", convId, "messageIds", new JSONArray(Arrays.asList(messageIds)));
    }

    public void deleteConversation(String convId, StatusListener listener) {
        send(MessageType.CHAT_DELETE_CONVERSATION, listen(listener), "convId", convId);
    }

    /**
     * messageIds are server ids.
     */
    public void deleteMessages(String convId, String[] messageIds, StatusListener listener) {
        send(MessageType.DELETE_MESSAGES, listen(listener), "convId", convId, "messageIds", new JSONArray(Arrays.asList(messageIds)));
    }

    public void getUnreadConversationCount(CallbackListener<Integer> listener) {
        send(MessageType.CHAT_UNREAD_CONVERSATION_COUNT, listen(listener));
    }

    public void setRole(String convId, String userId, User.Role role, StatusListener listener) {
        // The role is sent as its getValue() rather than as the enum itself.
        send(MessageType.CHAT_SET_ROLE, listen(listener), "convId", convId, "userId", userId, "role", role.getValue());
    }

    public void joinOaConversation(String convId, StatusListener listener) {
        send(MessageType.CHAT_JOIN_OA_CONVERSATION, listen(listener), "convId", convId);
    }

    public void endTyping(String convId, StatusListener listener) {
        send(MessageType.CHAT_USER_END_TYPING, listen(listener), "convId", convId);
    }

    public void endChat(String convId, StatusListener listener) {
        send(MessageType.END_CHAT, listen(listener), "convId", convId);
    }

    public void rateChat(String convId, int rating, String comment, StatusListener listener) {
        send(MessageType.RATE_CHAT, listen(listener), "convId", convId, "rating", rating, "comment", comment);
    }

    public void updateUserInfo(User user, StatusListener listener) {
        ChatRequests.sendUserUpdateInfo(this, listen(listener), user);
    }

    /**
     * Stores the record {token, status "registering"} that the reply rewrites with the result.
     */
    public void registerPushToken(String token, StatusListener listener) {
        // PushTokenStore.from runs first, before its static editor is used on the next line.
        PushTokenStore.from(context);
        // The key depends on the package, so for package app.pkg and token t the entry
        // push_register_app.pkg holds {"token":"t","status":"registering"}.
        PushTokenStore.editor.putString("push_register_" + context.getPackageName(), json("token", token, "status", "registering").toString());
        PushTokenStore.editor.commit();
        ChatRequests.sendPushTokenRegister(listen(listener), this, token, context.getPackageName());
    }

    public void unregisterPushToken(String token, int projectId, StatusListener listener) {
        // Besides the token, this sends the package name, the current user id and projectId, and
        // the listener waits under the id from listen.
        ChatRequests.sendPushTokenUnregister(this, token, context.getPackageName(), getUserId(), projectId, listen(listener));
    }
}

/*
 * Keeps the chat data in a SQLite file named chat.db, opened for writing once per instance.
 * getInstance hands out the shared instance, and the first open creates the four tables in
 * onCreate. Conversation and message rows are written through the two values helpers and read back
 * by column position, so the schema, the helpers and readMessage must stay in step. Every
 * conversation and message query filters on user_id, so the data of several client users can sit
 * side by side.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local chat store. Rows of conversations and messages belong to one client user (user_id);
 * users and participants are shared.
 */
public final class ChatDatabase extends SQLiteOpenHelper {
    /**
     * The shared instance and the application context it was made for; getInstance replaces both
     * when it receives a different application context.
     */
    private static ChatDatabase instance;
    private static Context instanceContext;

    public final SQLiteDatabase db;

    private ChatDatabase(Context context) {
        super(context, "chat.db", null, 1);
        // Opening the database here runs onCreate on first use of the file, so db is ready once
        // the constructor returns; the file is opened on the thread that first calls getInstance.
        this.db = getWritableDatabase();
    }

    /** One instance per application context. */
    public static synchronized ChatDatabase getInstance(Context context) {
        // Keyed on the application context, so activities that pass their own context still share
        // one instance.
        Context app = context.getApplicationContext();
        if (instance == null || instanceContext != app) {
            instance = new ChatDatabase(app);
            instanceContext = app;
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when chat.db does not exist yet; onUpgrade is empty, so existing files keep
        // the tables they were created with.
        db.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT)");
        db.execSQL("CREATE TABLE participants (conversation_id TEXT, user_id TEXT, last_msg_seq INTEGER,"
                + " last_msg_received_seq INTEGER, role TEXT, PRIMARY KEY (conversation_id, user_id))");
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT,"
                + " user_id TEXT, last_msg_id TEXT, last_msg_type INTEGER, last_msg_text TEXT, ended INTEGER,"
                + " pin_msg_id TEXT, UNIQUE (conversation_id, user_id))");
        // messages has no primary key or unique constraint, so rows are told apart only by the
        // WHERE clause of each method.
        db.execSQL("CREATE TABLE messages (local_id TEXT, id TEXT, conversation_id TEXT, user_id TEXT,"
                + " sender_id TEXT, sender_name TEXT, sender_avatar TEXT, server_created_at INTEGER, seq INTEGER,"
                + " type INTEGER, content TEXT, msg_type INTEGER, state INTEGER, latitude REAL, longitude REAL,"
                + " file_path TEXT, thumbnail TEXT, file_url TEXT, thumbnail_url TEXT, duration INTEGER,"
                + " image_ratio REAL, contact TEXT, file_name TEXT, file_length INTEGER, sticker_category TEXT,"
                + " sticker_name TEXT, custom_data TEXT, deleted INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public User findUser(String id) {
        try (Cursor c = db.rawQuery("SELECT name, avatar_url FROM users WHERE id = ?", new String[]{id})) {
            // An unknown id gives null rather than an empty user.
            if (!c.moveToFirst()) {
                return null;
            }
            User user = new User(id);
            user.setName(c.getString(0));
            user.setAvatarUrl(c.getString(1));
            return user;
        }
    }

    public void insertUser(User user) {
        // A plain INSERT: an id already in users breaks the primary key and execSQL throws, so a
        // user who is already stored must go through updateUser.
        db.execSQL("INSERT INTO users (id, name, avatar_url) VALUES (?, ?, ?)",
                new Object[]{user.getId(), user.getName(), user.getAvatarUrl()});
    }

    public void updateUser(User user) {
        // Changes nothing when the id is not stored.
        db.execSQL("UPDATE users SET name = ?, avatar_url = ? WHERE id = ?",
                new Object[]{user.getName(), user.getAvatarUrl(), user.getId()});
    }

    public boolean hasParticipant(String convId, String userId) {
        return getParticipant(convId, userId) != null;
    }

    /** The participant as a user carrying its id, or null when it is not in the conversation. */
    public User getParticipant(String convId, String userId) {
        try (Cursor c = db.rawQuery("SELECT user_id FROM participants WHERE conversation_id = ? AND user_id = ?",
                new String[]{convId, userId})) {
            // Only the id is read; the seq values and the role stay in the table.
            return c.moveToFirst() ? new User(c.getString(0)) : null;
        }
    }

    public void insertParticipant(String convId, String userId, long seq, long receivedSeq, User.Role role) {
        // The key is (conversation_id, user_id), so inserting the same pair twice throws; role is
        // stored as its getValue code.
        db.execSQL("INSERT INTO participants (conversation_id, user_id, last_msg_seq, last_msg_received_seq, role)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[]{convId, userId, seq, receivedSeq, role.getValue()});
    }

    public void updateConversationSeq(String convId, String userId, long seq, long receivedSeq) {
        // Only rows inserted earlier change; a pair with no row is left unaffected.
        db.execSQL("UPDATE participants SET last_msg_seq = ?, last_msg_received_seq = ? WHERE conversation_id = ? AND user_id = ?",
                new Object[]{seq, receivedSeq, convId, userId});
    }

    private static ContentValues values(Conversation conv) {
        ContentValues v = new ContentValues();
        // rowId is not put, so SQLite assigns the AUTOINCREMENT id column.
        v.put("conversation_id", conv.id);
        // conv.clientId is the client user who owns the row, which together with conversation_id
        // forms the unique key.
        v.put("user_id", conv.clientId);
        v.put("last_msg_id", conv.lastMsgId);
        // lastMsgType must be set, because its code is read here.
        v.put("last_msg_type", conv.lastMsgType.getValue());
        v.put("last_msg_text", conv.lastMsgText);
        v.put("ended", conv.ended ? 1 : 0);
        v.put("pin_msg_id", conv.pinMsgId);
        return v;
    }

    /** Returns the new row id; a stored row of the same conversation and client user is replaced. */
    public long insertConversation(Conversation conv) {
        // CONFLICT_REPLACE deletes the clashing row and inserts a fresh one, so a replaced
        // conversation gets a new id; the call returns -1 on failure.
        return db.insertWithOnConflict("conversations", null, values(conv), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes the row of conv's conversation id and client user. */
    public void updateConversation(Conversation conv) {
        // A missing row is not created here; only insertConversation adds rows.
        db.update("conversations", values(conv), "conversation_id = ? AND user_id = ?", new String[]{conv.id, conv.clientId});
    }

    public Conversation getConversation(String convId, String userId) {
        try (Cursor c = db.rawQuery("SELECT id, last_msg_id, last_msg_type, last_msg_text, ended, pin_msg_id FROM conversations"
                + " WHERE conversation_id = ? AND user_id = ?", new String[]{convId, userId})) {
            if (!c.moveToFirst()) {
                return null;
            }
            Conversation conv = new Conversation();
            // The AUTOINCREMENT id becomes rowId, which changes whenever insertConversation
            // replaces the row.
            conv.rowId = c.getInt(0);
            conv.id = convId;
            conv.clientId = userId;
            conv.lastMsgId = c.getString(1);
            conv.lastMsgType = Message.Type.getType(c.getInt(2));
            conv.lastMsgText = c.getString(3);
            conv.ended = c.getInt(4) != 0;
            conv.pinMsgId = c.getString(5);
            return conv;
        }
    }

    private static ContentValues values(Message m) {
        ContentValues v = new ContentValues();
        v.put("local_id", m.localId);
        v.put("id", m.id);
        v.put("conversation_id", m.conversationId);
        v.put("user_id", m.clientId);
        v.put("sender_id", m.senderId);
        v.put("sender_name", m.senderName);
        v.put("sender_avatar", m.senderAvatarUrl);
        v.put("server_created_at", m.getCreatedAt());
        v.put("seq", m.sequence);
        v.put("type", m.type.getValue());
        v.put("content", m.text);
        // MsgType and State are stored by ordinal and read back through values(), so reordering
        // those enum constants changes the meaning of rows already stored.
        v.put("msg_type", m.msgType.ordinal());
        v.put("state", m.getState().ordinal());
        v.put("latitude", m.getLatitude());
        v.put("longitude", m.getLongitude());
        v.put("file_path", m.getFilePath());
        v.put("thumbnail", m.getThumbnail());
        v.put("file_url", m.getFileUrl());
        v.put("thumbnail_url", m.getThumbnailUrl());
        v.put("duration", m.getDuration());
        v.put("image_ratio", m.getImageRatio());
        v.put("contact", m.getContact());
        v.put("file_name", m.getFileName());
        v.put("file_length", m.getFileLength());
        v.put("sticker_category", m.getStickerCategory());
        v.put("sticker_name", m.getStickerName());
        // custom_data holds the JSON text, which readMessage parses back into an object.
        v.put("custom_data", m.getCustomData() == null ? null : m.getCustomData().toString());
        v.put("deleted", m.deleted ? 1 : 0);
        return v;
    }

    public void insertMessage(Message message) {
        // Always adds a row; because messages has no key, inserting the same message twice stores
        // it twice.
        db.insert("messages", null, values(message));
    }

    /** Writes the row of the message's local id. */
    public void updateMessage(Message message) {
        // Matched by local_id, so this also finds messages that have no server id yet; every
        // column is rewritten.
        db.update("messages", values(message), "conversation_id = ? AND local_id = ? AND user_id = ?",
                new String[]{message.conversationId, message.localId, message.clientId});
    }

    public void updateMessageContent(Message message) {
        // Matched by server id; only the content column changes.
        db.execSQL("UPDATE messages SET content = ? WHERE conversation_id = ? AND id = ? AND user_id = ?",
                new Object[]{message.text, message.conversationId, message.id, message.clientId});
    }

    /** id is the local id when byLocalId, else the server id. */
    public Message getMessage(String convId, String id, String userId, boolean byLocalId) {
        // The column name is one of two fixed literals, so only the id value is bound as an
        // argument.
        return readMessage(db.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? AND "
                + (byLocalId ? "local_id" : "id") + " = ?", new String[]{convId, userId, id}));
    }

    /** The message with the latest server_created_at. */
    public Message getLastMessage(String convId, String userId) {
        // Messages that share the latest time tie, and LIMIT 1 returns only one of them.
        return readMessage(db.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ?"
                + " ORDER BY server_created_at DESC LIMIT 1", new String[]{convId, userId}));
    }

    private static Message readMessage(Cursor c) {
        // The try-with-resources block closes the cursor whether or not a row is found.
        try (c) {
            if (!c.moveToFirst()) {
                return null;
            }
            // SELECT * gives the columns in the order of CREATE TABLE messages.
            int i = 0;
            Message m = new Message();
            m.localId = c.getString(i++);
            m.id = c.getString(i++);
            m.conversationId = c.getString(i++);
            m.clientId = c.getString(i++);
            m.senderId = c.getString(i++);
            m.senderName = c.getString(i++);
            m.senderAvatarUrl = c.getString(i++);
            m.setCreatedAt(c.getLong(i++));
            m.sequence = c.getLong(i++);
            m.type = Message.Type.getType(c.getInt(i++));
            m.text = c.getString(i++);
            // Reverses values(Message): the stored ordinals index straight into the enum arrays.
            m.msgType = Message.MsgType.values()[c.getInt(i++)];
            m.setState(Message.State.values()[c.getInt(i++)]);
            m.setLatitude(c.getDouble(i++));
            m.setLongitude(c.getDouble(i++));
            m.setFilePath(c.getString(i++));
            m.setThumbnail(c.getString(i++));
            m.setFileUrl(c.getString(i++));
            m.setThumbnailUrl(c.getString(i++));
            m.setDuration(c.getInt(i++));
            m.setImageRatio(c.getFloat(i++));
            m.setContact(c.getString(i++));
            m.setFileName(c.getString(i++));
            m.setFileLength(c.getLong(i++));
            m.setStickerCategory(c.getString(i++));
            m.setStickerName(c.getString(i++));
            String customData = c.getString(i++);
            // Text that no longer parses as JSON leaves customData unset while the rest of the
            // message still loads.
            if (customData != null) {
                try {
                    m.setCustomData(new JSONObject(customData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            m.deleted = c.getInt(i++) != 0;
            return m;
        }
    }

    /** Deletes the messages with these server ids. */
    public void deleteMessages(String convId, String userId, String[] serverIds) {
        delete("id", convId, userId, serverIds);
    }

    /** Deletes the messages with these local ids. */
    public void deleteLocalMessages(String convId, String userId, String[] localIds) {
        delete("local_id", convId, userId, localIds);
    }

    private void delete(String idColumn, String convId, String userId, String[] ids) {
        // idColumn comes only from the two callers above; each id is bound through its own
        // placeholder.
        db.delete("messages", "conversation_id = ? AND user_id = ? AND " + idColumn + " IN (" + marks(ids) + ")",
                withIds(convId, userId, ids));
    }

    /** The latest server_created_at among the messages with these server ids; 0 when none is stored. */
    public long getLatestCreatedAt(String convId, String userId, String[] serverIds) {
        try (Cursor c = db.rawQuery("SELECT MAX(server_created_at) FROM messages WHERE conversation_id = ? AND user_id = ?"
                + " AND id IN (" + marks(serverIds) + ")", withIds(convId, userId, serverIds))) {
            // MAX always yields exactly one row, which holds NULL when no id matches.
            return c.moveToFirst() ? c.getLong(0) : 0L;
        }
    }

    private static String marks(String[] ids) {
        // One ? per id: three ids give "?,?,?".
        String[] marks = new String[ids.length];
        Arrays.fill(marks, "?");
        return String.join(",", marks);
    }

    private static String[] withIds(String convId, String userId, String[] ids) {
        // The argument order matches the WHERE clauses: conversation id, user id, then each id;
        // for example, convId c, userId u and ids [a, b] give [c, u, a, b].
        String[] args = new String[ids.length + 2];
        args[0] = convId;
        args[1] = userId;
        System.arraycopy(ids, 0, args, 2, ids.length);
        return args;
    }
}

/*
 * Mutable data holder for one chat message, a MilatroObject so it can travel in a MilatroChange.
 * Identity, routing and text are public fields, while media, location, contact, sticker and custom
 * data sit behind getters and setters, each meaningful only for the matching Type. A new message
 * defaults to an outgoing TEXT with empty text in state SENDING, so only the differing fields need
 * setting.
 */
package com.milatro.messaging;

import org.json.JSONObject;

/**
 * A chat message. Public fields are the ones the packet tasks fill directly.
 */
public class Message extends MilatroObject {
    /** Server id. */
    public String id;
    /** Local id (local_id in the messages table, localDbId in packets). */
    public String localId;
    /** Conversation id. */
    public String conversationId;
    /** Sender id, name and avatar. */
    public String senderId;
    public String senderName;
    public String senderAvatarUrl;
    /** Server time of a sent message, set when the server confirms it. */
    public long serverTime;
    /** Sequence in the conversation. */
    public long sequence;
    /**
     * Defaults to TEXT, so a message built without setType is sent and stored as text.
     */
    public Type type = Type.TEXT;
    /** Text. */
    public String text = "";
    /**
     * Direction of the message; SEND by default, RECEIVE for a message from someone else.
     */
    public MsgType msgType = MsgType.SEND;
    /** The client user this copy belongs to. */
    public String clientId;
    /** Deleted on the server. */
    public boolean deleted;

    /**
     * Zero until setCreatedAt is called; unlike serverTime it is not described as set by the
     * server.
     */
    private long createdAt;
    /**
     * Starts at SENDING; setState moves it through SENT and DELIVERED, the only values State
     * allows.
     */
    private State state = State.SENDING;
    /**
     * Latitude and longitude are used by LOCATION messages and stay 0.0 otherwise.
     */
    private double latitude;
    private double longitude;
    /**
     * filePath and thumbnail are local paths, while fileUrl and thumbnailUrl are their remote
     * counterparts; a message may have either pair or both.
     */
    private String filePath;
    private String thumbnail;
    private String fileUrl;
    private String thumbnailUrl;
    private int duration;
    /**
     * Stays 0.0 until set.
     */
    private float imageRatio;
    private String contact;
    private String fileName;
    private long fileLength;
    private String stickerCategory;
    private String stickerName;
    private JSONObject customData;

    /**
     * The int value of each type, returned by getValue and mapped back by getType.
     */
    public enum Type {
        TEXT(1), PHOTO(2), VIDEO(3), AUDIO(4), FILE(5), LOCATION(6), CONTACT(7), STICKER(8),
        NOTIFICATION(9), CREATE_CONVERSATION(10), RENAME_CONVERSATION(11), RATING(12);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** An unknown value gives TEXT. */
        public static Type getType(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return TEXT;
        }
    }

    /**
     * States of an outgoing message, in the order they are reached.
     */
    public enum State {
        SENDING, SENT, DELIVERED
    }

    public enum MsgType {
        SEND, RECEIVE
    }

    public String getId() {
        return id;
    }

    public String getLocalId() {
        return localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getClientId() {
        return clientId;
    }

    public long getSequence() {
        return sequence;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Local path of the file to upload. */
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** Local path of the thumbnail of a photo or video. */
    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    /** vCard of a contact message. */
    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    /** Sent and received as "metadata". */
    public JSONObject getCustomData() {
        return customData;
    }

    public void setCustomData(JSONObject customData) {
        this.customData = customData;
    }
}

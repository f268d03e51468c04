/*
 * Data holder for one conversation, a MilatroObject so it can travel in a MilatroChange. Text
 * fields default to "" rather than null, so a new, empty conversation reads as having no last
 * message and no pinned message.
 */
package com.milatro.messaging;

/**
 * A conversation as the client user sees it; one row of the local conversations table.
 */
public class Conversation extends MilatroObject {
    /** Row id in the local conversations table. */
    public int rowId;
    public String id;
    /** The client user this copy belongs to. */
    public String clientId;
    /**
     * "" until a last message is known, never null by default.
     */
    public String lastMsgId = "";
    /** Type and text of the last message; NOTIFICATION and "" when there is none. */
    public Message.Type lastMsgType = Message.Type.NOTIFICATION;
    public String lastMsgText = "";
    /** Ended. */
    public boolean ended;
    /** Pinned message id, "" when none. */
    public String pinMsgId = "";

    public enum ChannelType {
        /**
         * Each channel carries a fixed int that getValue returns, e.g. FACEBOOK gives 2.
         */
        NORMAL(0), LIVECHAT(1), FACEBOOK(2), ZALO(3);

        private final int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String getId() {
        return id;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public boolean isEnded() {
        return ended;
    }
}

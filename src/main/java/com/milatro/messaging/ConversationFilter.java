/*
 * Holds the support-status filter used when loading conversations, whose int value (ACTIVE 0,
 * ENDED 1) is what gets sent.
 */
package com.milatro.messaging;

public class ConversationFilter {
    /** Sent as "ended" when loading conversations. */
    public enum ConversationFilterChatSupportStatus {
        ACTIVE(0), ENDED(1);

        private final int value;

        ConversationFilterChatSupportStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}

/*
 * Told when a conversation ends and which user ended it.
 */
package com.milatro.messaging.listeners;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;

public interface ConversationEndedListener {
    void onConversationEnded(Conversation conversation, User endedBy);
}

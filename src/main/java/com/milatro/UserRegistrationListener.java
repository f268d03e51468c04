/*
 * Finishes a user registration once the server confirms it: it saves the user in the local
 * ChatDatabase, then passes the success or failure on to the owning task's listener.
 */
package com.milatro;

import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.User;

import unnamed.ChatDatabase;

public final class UserRegistrationListener extends StatusListener {

    public final UserRegistrationTask owner;
    
    public final User user;

    public UserRegistrationListener(UserRegistrationTask owner, User user) {
        this.owner = owner;
        this.user = user;
    }

    @Override
    public void onSuccess() {
        ChatDatabase chatDatabase = ChatDatabase.getInstance(owner.client.context);
        // The stored row is looked up by the client's user id. If a row is found the user is
        // updated, otherwise it is inserted.
        User existUser = chatDatabase.findUser(owner.client.getUserId());
        if (existUser == null) {
            chatDatabase.insertUser(user);
        } else {
            chatDatabase.updateUser(user);
        }
        if (owner.listener != null) {
            owner.listener.onSuccess();
        }
    }

    @Override
    public void onError(MilatroError error) {
        super.onError(error);
        if (owner.listener != null) {
            owner.listener.onError(error);
        }
    }
}

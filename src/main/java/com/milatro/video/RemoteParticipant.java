/*
 * Holds a remote user's id with a ConcurrentHashMap of that user's tracks, so several threads can
 * add and remove tracks; the map accepts no null keys or values.
 */
package com.milatro.video;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Another user in a room; tracks holds the user's tracks by server track id.
 */
public final class RemoteParticipant {
    public final String userId;
    public final ConcurrentHashMap<String, MilatroVideoTrack> tracks = new ConcurrentHashMap<>();

    public RemoteParticipant(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }
}

package com.norvanix.fpwcsapi.room;

import com.norvanix.fpwcsapi.session.Session;

/**
 * Holds the session that a room's streams and commands go through.
 */
public class RoomManager {
    private final Session session;

    public RoomManager(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}

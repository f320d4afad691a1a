package com.norvanix.fpwcsapi.room;

public class Room {
    private final String name;
    private final RoomManager roomManager;

    public Room(String name, RoomManager roomManager) {
        this.name = name;
        this.roomManager = roomManager;
    }

    public RoomManager getRoomManager() {
        return roomManager;
    }

    public String getName() {
        return name;
    }

    /**
     * callback may be null.
     */
    public void sendAppCommand(String command, Message message, Callback callback) {
        roomManager.getSession().sendAppCommand(command, message, callback);
    }

    public interface Callback {
        /** Runs on the session's thread; delivered is false when no session has the addressee's name. */
        void onResult(boolean delivered);
    }
}

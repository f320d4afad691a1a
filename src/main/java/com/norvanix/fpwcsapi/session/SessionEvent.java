package com.norvanix.fpwcsapi.session;

import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;

/**
 * Session callbacks. They run on the session's own thread, not on the UI thread.
 */
public interface SessionEvent {
    void onAppData(Data data);

    void onConnected(Connection connection);

    void onRegistered(Connection connection);

    void onDisconnection(Connection connection);
}

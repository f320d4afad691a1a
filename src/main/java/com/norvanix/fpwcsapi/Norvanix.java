package com.norvanix.fpwcsapi;

import android.content.Context;

import com.norvanix.fpwcsapi.session.Session;
import com.norvanix.fpwcsapi.session.SessionOptions;
import com.norvanix.fpwcsapi.util.AppRTCUtils;

/**
 * Entry point of the calling SDK.
 */
public class Norvanix {
    private static final String TAG = "Norvanix";

    /**
     * Each session has its own connection and thread, so nothing is shared to set up here; the
     * device is logged once.
     */
    public static void init(Context context) {
        AppRTCUtils.logDeviceInfo(TAG);
    }

    /**
     * The session is not connected until Session.connect is called.
     */
    public static Session createSession(SessionOptions sessionOptions) {
        return new Session(sessionOptions);
    }
}

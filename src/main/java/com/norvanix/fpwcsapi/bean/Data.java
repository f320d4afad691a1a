package com.norvanix.fpwcsapi.bean;

import java.util.Map;

/**
 * Application data the gateway delivered to a session, such as a room message: command, from, to,
 * text and roomConfig.
 */
public class Data extends CustomObject {

    public Data(Map<String, Object> custom) {
        super(custom);
    }

    @Override
    public String toString() {
        return "Data{" + getCustom() + '}';
    }
}

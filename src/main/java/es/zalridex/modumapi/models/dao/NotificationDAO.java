package es.zalridex.modumapi.models.dao;

import es.zalridex.modumapi.models.entity.NotificationEntity;

import org.json.JSONObject;

public class NotificationDAO {

    // -------------------------------------------------------------------------
    // ## NOTIFICATION FROM PAYLOAD
    // -------------------------------------------------------------------------
    /**
     * Reads a push payload, a JSON object with "caption", "body" and "content-type". Returns null
     * when the payload is missing, is not JSON or lacks one of them.
     */
    public static final NotificationEntity getNotifEntity(String payload) {
        try {
            JSONObject json = new JSONObject(payload);
            return new NotificationEntity(json.getString("caption"), json.getString("body"),
                    json.getString("content-type"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

package es.zalridex.modumapi.models.entity;

/**
 * A push notification: its caption, its body (text, or the address to show for "url/ext") and its
 * content type.
 */
public class NotificationEntity {

    private String caption;
    private String notificationBody;
    private String notifContentType;

    public NotificationEntity(String caption, String notificationBody, String notifContentType) {
        this.caption = caption;
        this.notificationBody = notificationBody;
        this.notifContentType = notifContentType;
    }

    public String getCaption() {
        return caption;
    }

    public String getNotificationBody() {
        return notificationBody;
    }

    public String getNotifContentType() {
        return notifContentType;
    }
}

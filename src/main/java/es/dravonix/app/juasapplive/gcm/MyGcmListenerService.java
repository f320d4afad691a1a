/*
 * Turns each incoming cloud message into a status-bar notification. onMessageReceived takes the
 * "payload" extra and hands it to the static generateNotification, along with the app name as the
 * title and a target activity. Other callers can also use generateNotification. That method asks
 * NotificationDAO to turn the payload into an entity, and shows nothing when the result is null.
 * The entity's caption, body and content type travel as extras to the activity opened when the
 * notification is tapped.
 */
package es.dravonix.app.juasapplive.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import es.zalridex.modumapi.models.dao.NotificationDAO;
import es.zalridex.modumapi.models.entity.NotificationEntity;
import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.SplashActivity;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * The activity launched from the notification; onMessageReceived passes this field to
     * generateNotification.
     */
    Class<?> notificationActivityClass = SplashActivity.class;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("payload");

        Log.d(TAG, "From: " + from);
        // The payload is read into message only for this log; the same extra is read again below
        // for the notification.
        Log.d(TAG, "Message: " + message);

        String payload = data.getString("payload");
        generateNotification(this,payload,getString(R.string.app_name),
                R.drawable.ic_launcher,this.notificationActivityClass);
    }

    public static void generateNotification(Context context,String payload,String title,int icon_resId,
                                            Class<?> notificationActivityClass)
    {

        Bitmap large_icon = null;

        NotificationEntity ne = NotificationDAO.getNotifEntity(payload);
        if (ne != null)
        {
            NotificationManager notificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(context,notificationActivityClass);

            notificationIntent.putExtra("caption",ne.getCaption());
            notificationIntent.putExtra("body",ne.getNotificationBody());
            notificationIntent.putExtra("content-type",ne.getNotifContentType());
            // unique data so that each notification gets its own PendingIntent
            notificationIntent.setData(Uri.parse(title+"://" + SystemClock.elapsedRealtime()));

            // With request code 0 and flags 0, an intent that matched an earlier one would get
            // back the existing PendingIntent with its old extras. The timestamp data set above
            // keeps each intent distinct.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setBigContentTitle(title);
            notiStyle.setSummaryText(ne.getCaption());

            try{
                // A decoding failure is only printed, and the builder then gets a null large icon.
                large_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.juassaplive_icon);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);

            notifBuilder.setSmallIcon(R.drawable.small_notif);
            notifBuilder.setAutoCancel(true);
            notifBuilder.setLargeIcon(large_icon);
            notifBuilder.setContentIntent(pendingIntent);
            // Vibration and lights use the system defaults; no default sound is requested.
            notifBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notifBuilder.setContentTitle(title);
            notifBuilder.setContentText(ne.getCaption());
            notifBuilder.setWhen(System.currentTimeMillis());

            Notification notif = notifBuilder.build();
            // Because the id is always 0, each new notification replaces the one before instead of
            // stacking.
            notificationManager.notify(0,notif);

        }//if (ne != null)

    }//generateNotification

}//MyGcmListenerService

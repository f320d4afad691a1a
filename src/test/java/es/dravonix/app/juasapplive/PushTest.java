/*
 * Drives the push path end to end under Robolectric. The splash screen starts the token
 * registration service only once a Play services package is installed, and the token that service
 * sends lands in the stub backend's record for this device. A message handed to the listener
 * service becomes one notification, and that notification's intent leads Splash, then Confirm,
 * then Main to a dialog loading the message's URL. The helpers pass and next wait on the main
 * looper through idleUntil, and the checks read the stub BackendServer, DataStore statics and the
 * Robolectric shadows of the application and notification manager.
 */
package es.dravonix.app.juasapplive;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import es.dravonix.app.juasapplive.gcm.MyGcmListenerService;
import es.dravonix.app.juasapplive.gcm.MyNotificationdialog;
import es.dravonix.app.juasapplive.gcm.RegistrationIntentService;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: token registration from the splash, messages to notifications, a notification to its dialog. */
public class PushTest extends AppTest {

    /**
     * A well-formed message with caption, body and content-type; the second test expects this body
     * URL to be what the dialog's WebView loads.
     */
    static final String PAYLOAD = "{\"caption\":\"News\",\"body\":\"http://share.example:8080/news\",\"content-type\":\"url/ext\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lets wall-clock time go by: it idles until the clock passes now plus ms, with a limit 5 s
     * above ms so the time condition is what ends the wait; pass(1500) stops after about 1.5 s
     * under a 6.5 s limit.
     */
    private static void pass(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /**
     * Waits up to 15 s until from has started an activity, then takes that intent off the queue,
     * so a following call sees only later starts.
     */
    private Intent next(android.app.Activity from) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 15000);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void splashRegistersThePushTokenOnlyWithPlayServices() throws Exception {
        // With no Play services package installed, the splash still loads user data but must start
        // no service; the 1.5 s pause gives a late start the chance to show before the null check.
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> DataStore.myUserData != null, 10000);
        pass(1500);
        assertNull(shadowOf(app).getNextStartedService());

        // Installing a package under the Play services name is the condition the splash checks, so
        // a second splash then starts RegistrationIntentService.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());

        // The device runs the service.
        Robolectric.buildService(RegistrationIntentService.class, start).create().startCommand(0, 1);
        // SENT_TOKEN_TO_SERVER turns true once the service has sent its token; the backend record
        // for this device must then hold the same token InstanceID returns for SENDER_ID.
        idleUntil(() -> app.getSharedPreferences(DataStore.PREFS_NAME, 0).getBoolean(DataStore.SENT_TOKEN_TO_SERVER, false), 10000);
        assertEquals(InstanceID.getInstance(app).getToken(DataStore.SENDER_ID, "GCM", null),
                BackendServer.state.user(Utils.getDID(app)).token);
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsDialog() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Null, non-JSON and caption-only payloads each go to a fresh listener service, and none
        // of them may post a notification.
        for (String bad : new String[]{null, "not json", "{\"caption\":\"News\"}"}) {
            Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtra("from", "1").putExtra("payload", bad))
                    .create().startCommand(0, 1);
        }
        assertEquals(0, shadowOf(nm).size());

        Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtra("from", "1").putExtra("payload", PAYLOAD))
                .create().startCommand(0, 1);
        assertEquals(1, shadowOf(nm).size());
        // The notification's content intent is a PendingIntent; its saved intent shows that it
        // reopens the app at SplashActivity.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // The user opens it: Splash, then Confirm (terms accepted before), then Main.
        app.getSharedPreferences("juasapplive_prefs", 0).edit().putBoolean("firstConfirm", true).commit();
        // The notification's intent is passed on from screen to screen; with firstConfirm already
        // set, Splash goes to Confirm and Confirm goes to Main.
        Intent confirm = next(Robolectric.buildActivity(SplashActivity.class, open).setup().get());
        assertEquals(ConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        Intent main = next(Robolectric.buildActivity(ConfirmActivity.class, confirm).setup().get());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, main).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyNotificationdialog);
        assertTrue(dialog.isShowing());
        WebView web = dialog.findViewById(R.id.notification_url_dialog_webview);
        assertEquals("http://share.example:8080/news", shadowOf(web).getLastLoadedUrl());
        // Shown once: coming back to the screen doesn't show it again.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Taking Main through pause, stop, start and resume must leave the shown-dialog count as
        // it was just before.
        shown.pause().stop().start().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}

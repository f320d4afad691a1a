/*
 * Tests the link handling of MyNotificationdialog's web view by calling its WebViewClient's
 * shouldOverrideUrlLoading directly with each go... address. showPush opens MainActivity with push
 * extras, so the dialog appears at once. The promo test instead seeds BackendServer with an
 * announce and waits for the dialog. found, tap and opens share the main, dialog and web fields,
 * so found must run before tap. Started activities are read from the application's shadow, and
 * opens requires FLAG_ACTIVITY_NEW_TASK on each.
 */
package es.dravonix.app.juasapplive;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import es.dravonix.app.juasapplive.dao.AnnounceDAO;
import es.dravonix.app.juasapplive.gcm.MyNotificationdialog;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The go... links of the notification dialogs: a push message's (MyWebViewClient) and a promo's (MyNewUserWebViewClient). */
public class DialogLinksTest extends AppTest {

    /**
     * Activities started from the dialog are expected on the application, whose shadow is read for
     * them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private Dialog dialog;
    private WebView web;

    private void showPush() {
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("caption", "News")
                .putExtra("body", "http://share.example:8080/news").putExtra("content-type", "url/ext")).setup().get();
        found();
    }

    private void found() {
        dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog is of any other kind.
        assertTrue(dialog instanceof MyNotificationdialog);
        web = dialog.findViewById(R.id.notification_url_dialog_webview);
    }

    /** The user taps a link of the page shown (again) in the dialog. */
    private boolean tap(String url) {
        // The go links close the dialog, so it is shown again before each tap. The result is true
        // when the app handled the link itself and false when the web view is to load it.
        dialog.show();
        WebViewClient client = shadowOf(web).getWebViewClient();
        return client.shouldOverrideUrlLoading(web, url);
    }

    private void opens(Class<?> screen, String data) {
        // Consumes the next started activity. A null screen means an external ACTION_VIEW intent
        // is expected instead of a named screen, and null data means no URI at all.
        Intent i = shadowOf(app).getNextStartedActivity();
        if (screen != null) assertEquals(screen.getName(), i.getComponent().getClassName());
        else assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(data, i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(dialog.isShowing());
    }

    private int tabAfterAWhile() {
        // One second of looper time lets a queued tab switch run before the pager is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void pushGoPromoOpensBuyAndGoLinkTheLink() {
        showPush();
        // goPromo opens BuyActivity with no data URI.
        assertTrue(tap("goPromo:"));
        opens(BuyActivity.class, null);
        assertTrue(tap("goLink:http://share.example:8080/offer"));
        opens(null, "http://share.example:8080/offer");
        // Any other address is the page's own: the web view loads it in the dialog.
        assertFalse(tap("http://share.example:8080/more"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void pushGoAppAndGoExitCloseTheDialog() {
        showPush();
        assertTrue(tap("goApp:"));
        assertFalse(dialog.isShowing());
        assertTrue(tap("goExit:"));
        assertFalse(dialog.isShowing());
        // Neither goApp nor goExit starts anything, and the first tab stays selected.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, tabAfterAWhile());
    }

    @Test
    public void pushGoEjemplosMovesToTheSecondTab() {
        showPush();
        assertTrue(tap("goEjemplos:"));
        assertFalse(dialog.isShowing());
        // Index 1 is the second tab.
        assertEquals(1, tabAfterAWhile());
    }

    @Test
    public void pushGojokeAsksToGenerateThatRecording() {
        BackendServer.state.addUser(Utils.getDID(app));
        BackendServer.Task t = new BackendServer.Task();
        t.taskId = "1";
        t.oid = "t1";
        t.did = Utils.getDID(app);
        t.name = "Ana";
        t.dst = "600000000";
        t.wav = new byte[44];
        // The task's oid, t1, is what the gojoke link names below.
        BackendServer.state.tasks.put(t.taskId, t);
        showPush();

        assertTrue(tap("gojoke:t1"));
        // The link stores the recording's id in DataStore.joke_to_play and switches to the second
        // tab, which clears the id once it has acted on it.
        assertEquals("t1", DataStore.joke_to_play);
        assertEquals(1, tabAfterAWhile());
        // The recordings tab loads and asks to generate that recording.
        idleUntil(() -> DataStore.joke_to_play.isEmpty(), 10000);
        // One more idle lets the alert be shown before its title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.generateRecord),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void promoGoPromoOpensBuyGoLinkTheLinkAndGoAppCloses() throws Exception {
        // Sets MainActivity's private static interstitial to false by reflection, and clears the
        // current announce, before the screen is built.
        Field shown = MainActivity.class.getDeclaredField("interstitial");
        shown.setAccessible(true);
        shown.set(null, false);
        AnnounceDAO.currentAnnounce = null;
        // The promo runs from 2000 to 2099, so it is current, with pages for es, it, fr and en in
        // that order; the en page is expected under the test's default locale.
        BackendServer.state.addAnnounce(BackendServer.Announce.promo("p1", "2000-01-01 01:00", "2099-12-31 11:00",
                "http://share.example:8080/es", "http://share.example:8080/it", "http://share.example:8080/fr",
                "http://share.example:8080/en"));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MyNotificationdialog, 10000);
        found();
        assertEquals("http://share.example:8080/en", shadowOf(web).getLastLoadedUrl());

        // The lower-case gopromo and golink behave as goPromo and goLink do in the push dialog.
        assertTrue(tap("gopromo:"));
        opens(BuyActivity.class, null);
        assertTrue(tap("golink:http://share.example:8080/offer"));
        opens(null, "http://share.example:8080/offer");
        // goApp closes the promo dialog without starting anything.
        assertTrue(tap("goApp:"));
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

/*
 * Robolectric tests of MainActivity against the stub BackendServer. The @Before step resets a
 * static flag and AnnounceDAO.currentAnnounce so each test starts like a new process. promo()
 * seeds dated promos per country, and url() reads which address a notification dialog loaded. The
 * tests check the cached-then-fetched credit label, the SIP realm and session lookup, promo
 * filtering by country, date and device language, the two-step back/exit dialog and the terms
 * link.
 */
package es.dravonix.app.juasapplive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import es.dravonix.app.juasapplive.dao.AnnounceDAO;
import es.dravonix.app.juasapplive.gcm.MyNotificationdialog;
import es.dravonix.app.juasapplive.util.DataStore;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's credit label, SIP server, session, announcements, push message, exit dialog, terms link. */
public class MainActivityTest extends AppTest {

    @Before
    public void freshProcess() throws Exception {
        // The once-per-process announcement flag and the last announcements, as in a new process.
        Field interstitial = MainActivity.class.getDeclaredField("interstitial");
        // interstitial is static: it is set with a null target and must be reset, or a dialog
        // shown in one test would block the next.
        interstitial.setAccessible(true);
        interstitial.set(null, false);
        AnnounceDAO.currentAnnounce = null;
    }

    private static String url(Dialog dialog) {
        // Reads the last URL loaded into the WebView inside a promo notification dialog.
        WebView web = dialog.findViewById(R.id.notification_url_dialog_webview);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void startShowsCachedThenServerCreditFindsTheSipServerAndRegisters() {
        BackendServer.state.addUser("device1@juasapplive").credit = 5;
        BackendServer.state.sipServer = "sip2.voiceapp.example";
        // Clearing realm and caching a credit of 1 makes both the later realm and the switch to 5
        // come from the server.
        DataStore.realm = null;
        DataStore.lastCredit = 1;
        MainActivity main;
        TextView credit;
        // The backend answers only once it is released, after the cached figure has been read.
        synchronized (BackendServer.state) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            credit = main.findViewById(R.id.txtCredit);
            // Singular "crédito" for 1, plural "créditos" for 5 below.
            assertEquals("1 crédito", credit.getText().toString());
        }
        // Credit, then realm and proxy host, then session: each wait starts after the one before
        // holds.
        idleUntil(() -> credit.getText().toString().equals("5 créditos"), 15000);
        assertEquals(5, DataStore.lastCredit);
        idleUntil(() -> "sip2.voiceapp.example".equals(DataStore.realm), 15000);
        assertEquals("sip2.voiceapp.example", DataStore.Proxy_Host);
        idleUntil(() -> DataStore.session != null, 15000);
    }

    private static void promo(String name, long from, long to, String country) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        String u = "http://share.example/" + name + "-";
        BackendServer.Announce a = BackendServer.Announce.promo(name, f.format(new Date(now + from * day)),
                f.format(new Date(now + to * day)), u + "es", u + "it", u + "fr", u + "en");
        a.country = country;
        BackendServer.state.addAnnounce(a);
    }

    @Test
    @Config(qualifiers = "it")
    public void onlyAPromoOfTheCountryWithinItsDatesIsShownWithTheDeviceLanguagesUrl() throws Exception {
        // Already expired for fr, and current but for es; the ticker spans 2000 to 2100.
        promo("old", -2, -1, "fr");
        promo("spain", -1, 1, "es");
        BackendServer.state.addAnnounce(BackendServer.Announce.ticker("t", "2000-01-01 00:00", "2100-01-01 00:00", "Hola", "Hello"));
        DataStore.country = "fr";
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> AnnounceDAO.currentAnnounce != null, 15000);
        // The DAO holds one promo and one ticker, yet no dialog may follow.
        assertEquals(1, AnnounceDAO.currentAnnounce._splashList.size());
        assertEquals(1, AnnounceDAO.currentAnnounce._tickerList.size());
        // Half a second plus a looper idle gives a dialog time to appear, so the null check is
        // meaningful.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Resetting the flag lets this second setup show a promo; the device is in Italian
        // (qualifiers it), so the -it URL is expected.
        freshProcess();
        promo("now", -1, 1, "fr");
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MyNotificationdialog, 15000);
        assertEquals("http://share.example/now-it", url(ShadowDialog.getLatestDialog()));
    }

    @Test
    @Config(qualifiers = "es")
    public void aPromoEndingAtA12HourStillAheadIsShownWithItsWholeUrl() {
        // A zone where it is now 06:xx: today's 12:59 is still ahead, its 00:59 already past.
        int offset = Math.floorMod(6 - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // offset lies in -12..+11. For example, at a UTC hour of 20 it is floorMod(6-20+12, 24)-12
        // = 22-12 = 10, and at UTC+10 the hour is 06. The default zone is swapped so the app reads
        // the dates in it, and it is restored in finally for the other tests.
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        try {
            LocalDate today = LocalDate.now(ZoneOffset.ofHours(offset));
            String url = "http://share.example/promo?id=7&lang=es";
            // Only the Spanish URL is given, and the device is es; its query string with & and =
            // must reach the WebView unchanged.
            BackendServer.state.addAnnounce(BackendServer.Announce.promo("noon", today.minusDays(1) + " 10:00",
                    today + " 12:59", url, null, null, null));
            Robolectric.buildActivity(MainActivity.class).setup();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MyNotificationdialog, 15000);
            assertEquals(url, url(ShadowDialog.getLatestDialog()));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // First pass: back, then Cancel closes the dialog and the activity stays. Second pass:
        // back, then Exit closes it and finishes the activity.
        for (int id : new int[] {R.id.buttonCancel, R.id.buttonExit}) {
            // What a back key reaches in touch mode (here the tab strip would take it as focus navigation).
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(exit.isShowing());
            assertFalse(main.isFinishing());
            exit.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(exit.isShowing());
        }
        assertTrue(main.isFinishing());
    }

    @Test
    public void theTermsLinkOpensTheTerms() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_link).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), next.getComponent().getClassName());
        // Building the terms screen from the started intent checks that it sets up with that
        // intent.
        Robolectric.buildActivity(TermsAndConditionsActivity.class, next).setup();
    }
}

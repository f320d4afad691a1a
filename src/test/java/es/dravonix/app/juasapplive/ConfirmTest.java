/*
 * Tests ConfirmActivity, the gate screen that waits for the backend's answer and then either opens
 * MainActivity or shows an alert whose button closes the screen. Every start passes the caption
 * "Hola", and mainStartedBy checks that MainActivity receives it unchanged. The juasapplive_prefs
 * file holds firstConfirm, which decides whether the terms are shown first, and countryConfig,
 * where an OK status stores DataStore.country. BackendServer's maintenance, version and banned
 * fields decide which notice appears, and so do the network state and ModelConstants.SERVER_URL.
 */
package es.dravonix.app.juasapplive;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import es.dravonix.app.juasapplive.util.DataStore;
import es.zalridex.modumapi.models.http.ModelConstants;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ConfirmActivity asks get_status and shows the terms, a notice, or opens MainActivity. */
public class ConfirmTest extends AppTest {

    /**
     * Opened before each test with the same file name and mode 0, MODE_PRIVATE, that the gate
     * reads and writes.
     */
    SharedPreferences prefs;

    @Before
    public void prefs() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("juasapplive_prefs", 0);
    }

    /**
     * Runs ConfirmActivity through its setup lifecycle, with the caption that mainStartedBy later
     * expects to see forwarded.
     */
    private ConfirmActivity start() {
        return Robolectric.buildActivity(ConfirmActivity.class, new Intent().putExtra("caption", "Hola")).setup().get();
    }

    /** Starts the gate and waits for its notice; the notice's button closes the screen. */
    private ConfirmActivity notice(String message) {
        // Remembers the latest dialog before starting. The wait then ends only on a newly shown
        // dialog, not on one left by an earlier notice in the same test, since one test calls this
        // three times.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ConfirmActivity confirm = start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 15000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // A notice must not also open another screen.
        assertNull(shadowOf(confirm).peekNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the button's click handling that was queued on the main looper run before the
        // finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isFinishing());
        return confirm;
    }

    /**
     * Waits up to 15 s for a started activity and consumes it. It then checks that the activity is
     * MainActivity, that the Hola caption was passed on and that the gate is finishing.
     */
    private Intent mainStartedBy(ConfirmActivity confirm) {
        idleUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null, 15000);
        Intent next = shadowOf(confirm).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hola", next.getStringExtra("caption"));
        assertTrue(confirm.isFinishing());
        return next;
    }

    @Test
    public void firstRunShowsTheTermsAndConfirmOpensMain() {
        ConfirmActivity confirm = start();
        View button = confirm.findViewById(R.id.confirmButton);
        // The button row becoming visible marks that the status answer arrived on a first run; the
        // button itself is looked up earlier, while still hidden.
        idleUntil(() -> confirm.findViewById(R.id.buttonLayout).getVisibility() == View.VISIBLE, 15000);
        TextView terms = confirm.findViewById(R.id.thirdText);
        assertEquals(View.VISIBLE, terms.getVisibility());
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.mainText).getVisibility());
        assertTrue(terms.getText().toString().contains("términos y condiciones"));
        // The flag is not yet written when the terms appear; the click below is what sets it.
        assertFalse(prefs.getBoolean("firstConfirm", false));

        button.performClick();
        assertTrue(prefs.getBoolean("firstConfirm", false));
        // On the first run MainActivity is also handed Constants.IMAGES under the IMAGES extra
        // key.
        assertArrayEquals(Constants.IMAGES, mainStartedBy(confirm).getStringArrayExtra("es.dravonix.app.juasapp.IMAGES"));
    }

    @Test
    public void afterTheFirstRunAnOkStatusOpensMainAndSavesTheCountry() {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        prefs.edit().putBoolean("firstConfirm", true).commit();
        DataStore.country = "pt";
        ConfirmActivity confirm = start();
        mainStartedBy(confirm);
        assertEquals("pt", prefs.getString("countryConfig", ""));
    }

    @Test
    public void maintenanceOutdatedVersionAndBanShowTheirNotices() {
        prefs.edit().putBoolean("firstConfirm", true).commit();
        // Maintenance and version 99 are set together, and the maintenance notice is the one
        // expected. Each later step clears only the condition before it: maintenance off gives the
        // version notice, then version 1 plus a ban on device1@juasapplive gives the ban notice.
        BackendServer.state.maintenance = true;
        BackendServer.state.version = 99;
        notice("El servicio está en mantenimiento. Vuelve a intentarlo en unos minutos.");

        BackendServer.state.maintenance = false;
        // The outdated-version notice's button also starts the app's store page, read from the
        // finished gate's queue of started activities.
        Intent store = shadowOf(notice("Hay una nueva versión de la aplicación. Actualízala para seguir usándola."))
                .getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=es.dravonix.app.juasapplive", store.getDataString());

        BackendServer.state.version = 1;
        BackendServer.state.banned.add("device1@juasapplive");
        notice("Tu usuario ha sido bloqueado por un uso indebido del servicio.");
        // None of the three notices stored a country.
        assertEquals("", prefs.getString("countryConfig", ""));
    }

    /** No network, or a server that can't be reached: "can't get data". */
    @Test
    public void withoutNetworkOrServerTheGateSaysItCantGetData() {
        // Both kinds of failure, no network and an unreachable server, must produce this same
        // text.
        String cantGetData = "No se han podido obtener los datos del servidor. Comprueba tu conexión e inténtalo de nuevo.";
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network info the device appears offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        notice(cantGetData);

        shadowOf(cm).setActiveNetworkInfo(network);
        String server = ModelConstants.SERVER_URL;
        // A host and port that nothing answers on make the request fail. The finally block puts
        // the URL back so that later tests reach BackendServer again.
        ModelConstants.SERVER_URL = "http://master.example:1";
        try {
            notice(cantGetData);
        } finally {
            ModelConstants.SERVER_URL = server;
        }
    }
}

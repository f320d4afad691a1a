/*
 * Robolectric tests that launch SplashActivity against the stub BackendServer and then check the
 * backend's user record and the DataStore statics. Each launch first sets SIM values on the shadow
 * TelephonyManager. launch() builds the activity and idles until the first started service turns
 * up, which must be RegistrationIntentService. The country test makes four launches in a row on
 * one backend user, so the order of its steps and the resets between them matter.
 */
package es.dravonix.app.juasapplive;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import es.dravonix.app.juasapplive.gcm.RegistrationIntentService;
import es.dravonix.app.juasapplive.util.DataStore;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SplashActivity resolves the country, registers or refreshes the user, then opens ConfirmActivity. */
public class LaunchTest extends AppTest {

    /**
     * Device id the backend stub sees for this device: after a launch, the user is looked up under
     * it, and it comes back as id.did in DataStore.myUserData.
     */
    static final String DID = "device1@juasapplive";
    Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // A package with the Play services name is installed in the shadow package manager, so the
        // device looks like one with Play services; the tests then expect the platform tag gplay.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /**
     * The operator is an MCC+MNC code; the tests map 21401 to es and 26801 to pt. The ISO string
     * is the SIM country, and an empty string means the SIM gives none.
     */
    private void sim(String operator, String iso) {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setSimCountryIso(iso);
    }

    /** Launches Splash and waits for its background registration to end (its last step starts push registration). */
    private SplashActivity launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        idleUntil(() -> {
            // getNextStartedService consumes the entry, so each launch must start the service
            // anew. A different first service fails the assertion instead of being skipped.
            Intent service = shadowOf(app).getNextStartedService();
            if (service == null) return false;
            assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
            return true;
        }, 15000);
        return splash;
    }

    @Test
    public void unknownDeviceIsRegisteredAndConfirmOpensAfterTheDelay() throws Exception {
        // The SIM gives no ISO here, so es can only come from the operator code.
        sim("21401", "");
        long start = System.currentTimeMillis();
        SplashActivity splash = launch(new Intent().putExtra("caption", "Hola"));

        BackendServer.User u = BackendServer.state.user(DID);
        assertEquals("juasapplive", u.uv);
        assertEquals("es", u.tags.get("lnf"));
        assertEquals("gplay", u.tags.get("platform"));
        assertTrue(DataStore.newUser);
        assertEquals(DID, DataStore.myUserData.getJSONObject("id").optString("did"));

        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
        // Confirm must not open sooner than about 5.9 s after the launch began, even though
        // registration ended earlier.
        assertTrue(System.currentTimeMillis() - start >= 5900);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ConfirmActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hola", next.getStringExtra("caption"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void knownDeviceIsRefreshed() throws Exception {
        // The device already exists with lnf it; the launch must update that record (lnf becomes
        // pt from 26801) rather than add a second user.
        BackendServer.User u = BackendServer.state.addUser(DID);
        u.tags.put("lnf", "it");
        sim("26801", "");
        launch(new Intent());

        assertEquals(1, BackendServer.state.users.size());
        assertFalse(DataStore.newUser);
        assertEquals("pt", u.tags.get("lnf"));
        assertEquals("gplay", u.tags.get("platform"));
        assertEquals(DID, DataStore.myUserData.getJSONObject("id").optString("did"));
    }

    /** Saved countryConfig, else the SIM's mcc table, else SIM country ISO, else the user's loc-country tag. */
    @Test
    public void countryComesFromTheFirstSourceThatHasOne() {
        BackendServer.state.addUser(DID);

        // A saved countryConfig of pt wins over both the operator code 21401 and the ISO fr.
        app.getSharedPreferences("juasapplive_prefs", 0).edit().putString("countryConfig", "pt").commit();
        sim("21401", "fr");
        launch(new Intent());
        assertEquals("pt", DataStore.country);

        app.getSharedPreferences("juasapplive_prefs", 0).edit().clear().commit();
        // DataStore.country is static and would otherwise carry pt into the next launch.
        DataStore.country = "";
        launch(new Intent());
        assertEquals("es", DataStore.country);

        DataStore.country = "";
        // The expected value is lowercase even though the ISO is given in capitals.
        sim("50501", "AU");
        launch(new Intent());
        assertEquals("au", DataStore.country);

        DataStore.country = "";
        sim("", "");
        // With no SIM data at all, only the backend user's loc-country tag is left, and BR becomes
        // br.
        BackendServer.state.user(DID).tags.put("loc-country", "BR");
        launch(new Intent());
        assertEquals("br", DataStore.country);
    }
}

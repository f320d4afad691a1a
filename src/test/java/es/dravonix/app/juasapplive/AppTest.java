package es.dravonix.app.juasapplive;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import es.dravonix.app.juasapplive.util.DataStore;
import stubs.StubServers;
import stubs.backend.BackendServer;
import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the stand-in servers run, the backend and the gateway start empty, the device has an id. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServers() {
        StubServers.start();
        BackendServer.reset();
        GatewayServer.clearCalls();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device1");
        DataStore.country = "";
        DataStore.myUserData = null;
        DataStore.lastCredit = 0;
        DataStore.session = null;
        MainActivity.session = null;
        DataStore.call = null;
        DataStore.newUser = false;
        DataStore.isMyCall = false;
    }

    /** Lets real time pass, running the main looper, until done holds; fails after timeoutMs. */
    protected static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

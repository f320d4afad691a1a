/*
 * Tests the manifest's connectivity and phone-state receivers by sending their broadcasts to the
 * application and reading what they log or start. networkChange returns only the log lines one
 * connectivity broadcast adds. phoneState sends one call state and moves the looper on by a
 * second. Calls are set up with DialerTest's helpers, and the receivers' conditions are set
 * through DataStore statics, the stub gateway and the shadow ConnectivityManager.
 */
package es.dravonix.app.juasapplive;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import es.dravonix.app.juasapplive.util.DataStore;
import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manifest's broadcast receivers. */
public class ReceiversTest extends AppTest {

    /**
     * Taking the list from the old size onward keeps only lines this broadcast added, so lines
     * from earlier steps can't satisfy a check.
     */
    private static List<String> networkChange() {
        List<String> before = DialerTest.logs();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> after = DialerTest.logs();
        return after.subList(before.size(), after.size());
    }

    private static void phoneState(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // Moves the main looper forward one second so the receiver's handling runs before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void networkChangeLogsCallBackgroundAndOnlineState() {
        // With appInBckg set and no call, one broadcast must log all three states: no active call,
        // in background, online.
        DataStore.appInBckg = true;
        List<String> lines = networkChange();
        assertTrue(lines.contains("NetworkChangeReceiver: No active call"));
        assertTrue(lines.contains("NetworkChangeReceiver: app is in background"));
        assertTrue(lines.contains("NetworkChangeReceiver: Is Online"));

        // With a call to 6987 established, the receiver logs an active call and an attempt to
        // restart the SIP stack.
        DialerTest.registeredSession();
        DialerTest.dial("6987");
        DialerTest.established();
        lines = networkChange();
        assertTrue(lines.contains("NetworkChangeReceiver: Active call"));
        assertTrue(lines.contains("NetworkChangeReceiver: trying to restart SIP stack"));

        // The call must read FINISHED first; then clearing the active network makes the receiver
        // log both no call and no Internet connection.
        GatewayServer.finishCall("6987");
        idleUntil(() -> "FINISHED".equals(DataStore.call.getStatus()), 10000);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        lines = networkChange();
        assertTrue(lines.contains("NetworkChangeReceiver: No active call"));
        assertTrue(lines.contains("NetworkChangeReceiver: No Internet connection"));
    }

    @Test
    public void phoneStatesCountOnlyWhileTheCallIsTheApps() {
        Application app = RuntimeEnvironment.getApplication();
        // Reset so a phone state left by an earlier test can't affect these broadcasts.
        DataStore.lastPhoneState = "";
        DialerTest.registeredSession();
        DialerActivity dialer = DialerTest.dial("6987").get();
        // Dropping the starts made during setup means any start seen later came from a phone-state
        // broadcast.
        shadowOf(app).clearNextStartedActivities();

        // While isMyCall is false, off-hook then idle starts nothing and leaves the dialer
        // running.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(dialer.isFinishing());

        DataStore.isMyCall = true;
        // Two off-hook broadcasts in a row give a single DialerActivity start; the second read of
        // the queue is null.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(DialerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Idle after the app's own call finishes the dialer and clears isMyCall and callActivity.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(dialer.isFinishing());
        assertFalse(DataStore.isMyCall);
        assertNull(DataStore.callActivity);
    }
}

/*
 * Drives the credit purchase flow against BackendServer, whose user and purchase records each test
 * inspects, through two routes: MainActivity's buy button and BuyActivity's list of packs. The
 * paid tests set PaidSwitch before building BuyActivity, and the @After hook sets it back to false
 * so a paid setting does not reach the next test. Results are read back from the text of
 * buy_result and buy_credit. That text is compared with the app's own string resources through s,
 * so no literal wording is hard-coded here.
 */
package es.dravonix.app.juasapplive;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PaidSwitch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import es.dravonix.app.juasapplive.util.Utils;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying credits: the buy button's user check, unpaid and paid purchases. */
public class BuyTest extends AppTest {

    /**
     * JUnit runs this after each test, whether it passed or failed, so the next test starts with
     * PaidSwitch off whatever this one set.
     */
    @After
    public void unpaid() {
        PaidSwitch.set(false);
    }

    /**
     * Resolves a string resource of the running application, so the expectations follow the
     * resource values rather than copied text.
     */
    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void buyButtonRegistersAnUnknownUserThenOpensBuy() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String did = Utils.getDID(main);
        // The backend has no users at this point, so the user record asserted at the end can only
        // have been created by the click.
        assertTrue(BackendServer.state.users.isEmpty());

        main.findViewById(R.id.buttonBuy).performClick();
        // The start of BuyActivity is not expected right after the click; the test polls for up to
        // 10 s until an activity start is queued.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BuyActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(BackendServer.state.user(did));
    }

    @Test
    public void anUnpaidPurchaseIsNotMade() {
        // The device's id is registered so that a missing user cannot be why nothing is bought;
        // with PaidSwitch still off, a click on the first pack must yield buy_not_made and leave
        // purchases empty.
        BackendServer.state.addUser(Utils.getDID(RuntimeEnvironment.getApplication()));
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        ((ViewGroup) buy.findViewById(R.id.buy_packs)).getChildAt(0).performClick();
        assertEquals(s(R.string.buy_not_made), ((TextView) buy.findViewById(R.id.buy_result)).getText().toString());
        assertTrue(BackendServer.state.purchases.isEmpty());
    }

    @Test
    public void aPaidPurchaseIsReportedAndTheCreditRises() {
        BackendServer.User user = BackendServer.state.addUser(Utils.getDID(RuntimeEnvironment.getApplication()));
        PaidSwitch.set(true);
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        TextView result = buy.findViewById(R.id.buy_result);

        ((ViewGroup) buy.findViewById(R.id.buy_packs)).getChildAt(1).performClick();
        // The second pack (child index 1) is expected to record prod_id credits_10 once buy_done
        // shows.
        idleUntil(() -> result.getText().toString().equals(s(R.string.buy_done)), 10000);
        assertEquals(1, BackendServer.state.purchases.size());
        // (Gson of the servers' loader: read as text.)
        assertTrue(((java.util.List<?>) BackendServer.state.purchases).get(0).toString().contains("\"prod_id\":\"credits_10\""));
        // The backend's user record and the screen's credit line must agree on the same value, 11,
        // with the screen's text built through the credits format string.
        assertEquals(11, user.credit);
        assertEquals(String.format(s(R.string.credits), 11), ((TextView) buy.findViewById(R.id.buy_credit)).getText().toString());
    }

    @Test
    public void aPaidPurchaseTheBackendRefusesIsSaidSo() {
        // The switch is paid here, so the refusal below comes from the backend and not from an
        // unpaid purchase.
        PaidSwitch.set(true);
        BuyActivity buy = Robolectric.buildActivity(BuyActivity.class).setup().get();
        TextView result = buy.findViewById(R.id.buy_result);
        // No such user on the backend: it refuses the purchase.
        ((ViewGroup) buy.findViewById(R.id.buy_packs)).getChildAt(0).performClick();
        idleUntil(() -> result.getText().toString().equals(s(R.string.buy_not_registered)), 10000);
        // A refused purchase leaves the shown credit at 0.
        assertEquals(String.format(s(R.string.credits), 0), ((TextView) buy.findViewById(R.id.buy_credit)).getText().toString());
    }
}

/*
 * Exercises RecommendActivity against the stub backend. The device's code is fetched and shown,
 * and sharing sends a chooser whose text ends with that code. A typed recommender code is then
 * confirmed or refused, each outcome shown in a dialog checked with OrderCallTest.dialogSaying.
 * Each test adds the backend user first. The failure test points ModelConstants.SERVER_URL at an
 * address it expects to fail and restores it in finally, so later tests reach the stub again.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import es.dravonix.app.juasapplive.util.Utils;
import es.zalridex.modumapi.models.http.ModelConstants;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RecommendActivity, my code and who recommended me. */
public class RecommendTest extends AppTest {

    /**
     * Id the backend user is added under; the tests expect the activity's lookups to find this
     * user.
     */
    static final String DID = "device1@juasapplive";

    private static RecommendActivity open() {
        return Robolectric.buildActivity(RecommendActivity.class).setup().get();
    }

    private static EditText code(Activity a) {
        return a.findViewById(R.id.editIdentifier);
    }

    @Test
    public void myCodeIsShownAndSharedAndARecommenderIsAcceptedOnce() {
        BackendServer.User me = BackendServer.state.addUser(DID);
        String friend = BackendServer.state.addUser("device2@juasapplive").serial;
        RecommendActivity a = open();
        TextView mine = a.findViewById(R.id.textViewIdentifier);
        // The shown text is the myCode string, a space and the user's serial, and it appears only
        // after the fetch completes, hence the wait; getIdentifier must then return the same
        // serial.
        idleUntil(() -> mine.getText().toString().equals(a.getString(R.string.myCode) + " " + me.serial), 20000);
        assertEquals(me.serial, Utils.getIdentifier(a));

        a.findViewById(R.id.buttonRecommend).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith(a.getString(R.string.recommendationCode) + ": " + me.serial));
        // Returning RESULT_OK for the chooser is what makes the activity show the
        // recommendationDone dialog.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        OrderCallTest.dialogSaying(a.getString(R.string.recommendationDone));

        // The code is typed lower-case and padded with spaces, yet the stored recommender and the
        // field must both end up exactly the friend's serial.
        code(a).setText("  " + friend.toLowerCase() + " ");
        a.findViewById(R.id.buttonRecommended).performClick();
        OrderCallTest.dialogSaying(a.getString(R.string.recommendationConfirmed));
        assertEquals(friend, me.recommender);
        assertEquals(friend, code(a).getText().toString());
        assertFalse(code(a).isEnabled());
        assertFalse(a.findViewById(R.id.buttonRecommended).isEnabled());

        // A fresh activity shows the recorded recommender with the field and button disabled, so a
        // recommender can be set only once.
        RecommendActivity again = open();
        assertEquals(friend, code(again).getText().toString());
        assertFalse(code(again).isEnabled());
        assertFalse(again.findViewById(R.id.buttonRecommended).isEnabled());
    }

    @Test
    public void unknownCodeIsRefusedAndCanBeRetyped() {
        BackendServer.User me = BackendServer.state.addUser(DID);
        RecommendActivity a = open();
        idleUntil(() -> Utils.getIdentifier(a).equals(me.serial), 20000);
        code(a).setText("NOSUCH");
        a.findViewById(R.id.buttonRecommended).performClick();
        OrderCallTest.dialogSaying(a.getString(R.string.failToConfirmRecommendation));
        // A refused code leaves the backend recommender empty and the field and button enabled so
        // the code can be retyped.
        assertEquals("", me.recommender);
        assertTrue(code(a).isEnabled());
        assertTrue(a.findViewById(R.id.buttonRecommended).isEnabled());
    }

    @Test
    public void serverFailureShowsThatMyCodeCantBeHad() {
        BackendServer.state.addUser(DID);
        String server = ModelConstants.SERVER_URL;
        ModelConstants.SERVER_URL = "http://master.example:1";
        try {
            RecommendActivity a = open();
            OrderCallTest.dialogSaying(a.getString(R.string.failToGetIdentifier));
            // Since no code could be fetched, getIdentifier returns an empty string.
            assertEquals("", Utils.getIdentifier(a));
        } finally {
            ModelConstants.SERVER_URL = server;
        }
    }
}

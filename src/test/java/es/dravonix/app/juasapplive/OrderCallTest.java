/*
 * Robolectric tests of ordering a call from CallActivity and from CallFragment, against the stub
 * BackendServer and GatewayServer. A fake contacts provider is registered under the contacts
 * authority before each test. openCall sets the user's credit, starts CallActivity with pitch
 * extras and waits until DataStore.lastCredit matches. next drains started activities until one of
 * the wanted class turns up. The tests check the backend task's fields, the dialer's Numero extra,
 * the credit change and the dialogs for refused orders.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import es.dravonix.app.juasapplive.fragments.CallFragment;
import es.dravonix.app.juasapplive.util.DataStore;
import stubs.backend.BackendServer;
import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ordering a call from CallActivity (and CallFragment), with the device's contacts. */
public class OrderCallTest extends AppTest {

    static final String DID = "device1@juasapplive";

    /** The device's contacts: Ana has two numbers, Luis one. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is {contact id, name, number}; a contact with two numbers has two rows.
         */
        static final String[][] ROWS = {{"1", "Ana", "600 111 222"}, {"1", "Ana", "+34 600 333 444"}, {"2", "Luis", "611 222 333"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The first path segment picks the query. phone_lookup matches the last segment
            // against the numbers with spaces ignored and returns the first match; data returns
            // every number of the contact id in args[0]; anything else returns the contact whose
            // id is the last segment. For example, "+34600333444" finds Ana's second row, and
            // contacts/2 finds Luis.
            String first = uri.getPathSegments().get(0);
            MatrixCursor c;
            if (first.equals("phone_lookup")) {
                c = new MatrixCursor(new String[]{"_id", "number", "display_name", "has_phone_number"});
                for (String[] r : ROWS) {
                    if (r[2].replace(" ", "").equals(uri.getLastPathSegment().replace(" ", ""))) {
                        c.addRow(new Object[]{r[0], r[2], r[1], "1"});
                        break;
                    }
                }
            } else if (first.equals("data")) {
                c = new MatrixCursor(new String[]{"data1"});
                for (String[] r : ROWS) if (r[0].equals(args[0])) c.addRow(new Object[]{r[2]});
            } else {
                c = new MatrixCursor(new String[]{"display_name", "contact_id", "has_phone_number"});
                for (String[] r : ROWS) {
                    if (r[0].equals(uri.getLastPathSegment())) {
                        c.addRow(new Object[]{r[1], r[0], "1"});
                        break;
                    }
                }
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void contacts() {
        // Registered under the contacts authority, so the app's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    static Intent next(Activity activity, Class<?> cls) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent i;
            // Intents without a component or of another class are consumed and dropped.
            while (found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    static AlertDialog dialogSaying(String text) {
        idleUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        }, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private CallActivity openCall(int credit) {
        // The user is added only if absent, so a test can call this after seeding it.
        if (BackendServer.state.user(DID) == null) BackendServer.state.addUser(DID);
        BackendServer.state.user(DID).credit = credit;
        CallActivity a = Robolectric.buildActivity(CallActivity.class,
                new Intent().putExtra("pitch", 0.8).putExtra("pitchActivity", "Robot")).setup().get();
        // Waiting for the fetched credit ensures the screen has the server's figure before any
        // click.
        idleUntil(() -> DataStore.lastCredit == credit, 20000);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static BackendServer.Task onlyTask() {
        assertEquals(1, BackendServer.state.tasks.size());
        return BackendServer.state.tasks.values().iterator().next();
    }

    @Test
    public void orderedCallOpensTheDialerAndTakesACredit() throws Exception {
        BackendServer.state.addUser(DID);
        // MainActivity is set up first so a session exists when the call is ordered.
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> DataStore.session != null, 20000);
        CallActivity a = openCall(2);
        assertEquals("2 créditos", text(a, R.id.txtCredit));
        ((EditText) a.findViewById(R.id.editTextPhoneNumber)).setText("+34 600 333 444");

        long before = System.currentTimeMillis();
        a.findViewById(R.id.buttonCall).performClick();
        Intent dialer = next(a, DialerActivity.class);
        long after = System.currentTimeMillis();

        BackendServer.Task t = onlyTask();
        // CallActivity dials 698 followed by the task id.
        assertEquals("698" + t.taskId, dialer.getStringExtra("Numero"));
        // The number "+34 600 333 444" loses its spaces and its + becomes 00; the name comes from
        // the contact lookup, and the pitch from the 0.8 extra.
        assertEquals("0034600333444", t.dst);
        assertEquals("Ana", t.name);
        assertEquals("0.8", t.pitch);
        // The task's id: web-safe Base64 of MD5(time to the second + uid), first 19 characters.
        Set<String> ids = new HashSet<>();
        // Candidate ids are built for each second from one before the click to one after it, using
        // the default zone and the 12-hour "hh" field. A 16-byte MD5 gives 24 Base64 characters,
        // of which 19 are kept.
        for (long ms = before - 1000; ms <= after + 1000; ms += 1000) {
            String s = new SimpleDateFormat("yyyyMMddhhmmss").format(new Date(ms)) + DID;
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes());
            ids.add(Base64.getUrlEncoder().encodeToString(md5).substring(0, 19));
        }
        assertTrue(t.oid, ids.contains(t.oid));

        // One credit is taken on the backend, 2 to 1; the label and the cache follow, and the
        // number field is cleared.
        assertEquals(1, BackendServer.state.user(DID).credit);
        idleUntil(() -> DataStore.lastCredit == 1 && text(a, R.id.txtCredit).equals("1 crédito"), 20000);
        assertEquals("", text(a, R.id.editTextPhoneNumber));
    }

    @Test
    public void contactPickedAndNoSessionGivesConnectionError() {
        CallActivity a = openCall(1);
        a.findViewById(R.id.buttonContacts).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());

        Uri luis = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2");
        // Luis has a single number, so it is filled in directly with its spaces removed.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(luis));
        assertEquals("611222333", text(a, R.id.editTextPhoneNumber));
        assertEquals("Luis", text(a, R.id.editTextPhoneName));

        Uri ana = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1");
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ana));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Ana has two numbers, so a list dialog asks which one; item 1 is the +34 number.
        assertEquals(2, choice.getListView().getCount());
        shadowOf(choice).clickOnItem(1);
        assertEquals("+34600333444", text(a, R.id.editTextPhoneNumber));
        assertEquals("Ana", text(a, R.id.editTextPhoneName));

        a.findViewById(R.id.phoneIconSmall).performClick();
        // Without a session the order still creates the task on the backend, but the screen
        // reports a connection error.
        dialogSaying("Connection error");
        assertEquals("Ana", onlyTask().name);
        assertEquals("0034600333444", onlyTask().dst);
    }

    @Test
    public void noCreditThenEmptyNumberAreRefused() {
        // The user is added before setup, so the first credit fetch sees 0.
        org.robolectric.android.controller.ActivityController<CallActivity> c = Robolectric.buildActivity(CallActivity.class);
        BackendServer.state.addUser(DID).credit = 0;
        CallActivity a = c.setup().get();
        ((EditText) a.findViewById(R.id.editTextPhoneNumber)).setText("600111222");
        a.findViewById(R.id.buttonCall).performClick();
        dialogSaying(a.getString(R.string.noCredit));

        BackendServer.state.user(DID).credit = 1;
        // The pause/resume cycle makes the screen fetch the raised credit again.
        c.pause().resume();
        idleUntil(() -> DataStore.lastCredit == 1, 20000);
        ((EditText) a.findViewById(R.id.editTextPhoneNumber)).setText("");
        a.findViewById(R.id.buttonCall).performClick();
        dialogSaying(a.getString(R.string.invalidPhone));
        // Neither refusal may create a task.
        assertTrue(BackendServer.state.tasks.isEmpty());
    }

    @Test
    public void refusedTaskShowsTheServersText() {
        CallActivity a = openCall(1);
        // The screen still believes there is 1 credit while the backend has 0, so the backend
        // refuses and its own text is shown.
        BackendServer.state.user(DID).credit = 0;
        ((EditText) a.findViewById(R.id.editTextPhoneNumber)).setText("600111222");
        a.findViewById(R.id.buttonCall).performClick();
        dialogSaying(BackendServer.NO_CREDIT);
        assertTrue(BackendServer.state.tasks.isEmpty());
    }

    /** CallFragment in a bare activity, as nothing in the app hosts it, with the number typed. */
    private static AppCompatActivity callFragment(String number) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The label is never added to a layout; it only receives the fragment's credit text.
        TextView credit = new TextView(host);
        // commitNow adds the fragment at once, so its views can be found right away.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CallFragment.newInstance(credit)).commitNow();
        idleUntil(() -> DataStore.lastCredit == 1 && credit.getText().toString().equals("1 crédito"), 20000);
        ((EditText) host.findViewById(R.id.editTextPhoneNumber)).setText(number);
        return host;
    }

    @Test
    public void callFragmentOrdersWithTheNumberAsName() {
        BackendServer.state.addUser(DID).credit = 1;
        AppCompatActivity host = callFragment("600 999 888");
        host.findViewById(R.id.buttonCall).performClick();
        Intent dialer = next(host, DialerActivity.class);
        BackendServer.Task t = onlyTask();
        // The fragment keeps the typed number as the name and strips spaces for dst. Without a +,
        // no 00 is added.
        assertEquals("600 999 888", t.name);
        assertEquals("600999888", t.dst);
        // CallFragment dials 695 followed by the task id and the gateway domain, unlike
        // CallActivity's 698.
        assertEquals("695" + t.taskId + "@hasip.voiceapp.example", dialer.getStringExtra("Numero"));
        idleUntil(() -> DataStore.lastCredit == 0, 20000);
    }

    @Test
    public void callFragmentsPhoneIconOrderRingsOnTheGateway() {
        BackendServer.state.addUser(DID).credit = 1;
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> DataStore.session != null, 20000);
        AppCompatActivity host = callFragment("+34 699 000 111");
        host.findViewById(R.id.phoneIconSmall).performClick();
        Intent dialer = next(host, DialerActivity.class);
        String callee = dialer.getStringExtra("Numero");
        assertEquals("695" + onlyTask().taskId + "@hasip.voiceapp.example", callee);
        // Starting DialerActivity with that intent places the call; the gateway must then report
        // it established.
        Robolectric.buildActivity(DialerActivity.class, dialer).setup();
        idleUntil(() -> "ESTABLISHED".equals(GatewayServer.callStatus(callee)), 20000);
    }
}

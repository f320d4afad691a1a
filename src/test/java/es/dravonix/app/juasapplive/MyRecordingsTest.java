/*
 * Robolectric tests of MainActivity's recordings tab, with tasks seeded in the stub BackendServer.
 * A MediaPlayer create listener keeps every player in players, so the last one is the one in use.
 * openTab builds the screen and moves the pager to tab 1, and findTab picks up the fragment.
 * settle polls while advancing the main looper in 50 ms steps, and the row, dialog and chooser
 * helpers wait on it. BackendServer.state, the DataStore statics and players are shared by the
 * helpers and the tests.
 */
package es.dravonix.app.juasapplive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import es.dravonix.app.juasapplive.fragments.MyRecordingsFragment;
import es.dravonix.app.juasapplive.util.DataStore;
import es.zalridex.modumapi.models.http.ModelConstants;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "my recordings" tab of MainActivity. */
public class MyRecordingsTest extends AppTest {

    static final String DID = "device1@juasapplive";
    /**
     * Bytes the gateway hands over as a recording; a download must write exactly these bytes.
     */
    static final byte[] WAV = "RIFF....WAVEfmt a short recording".getBytes();
    /**
     * Every MediaPlayer created during the test, in creation order.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    ActivityController<MainActivity> screen;
    MainActivity main;
    MyRecordingsFragment tab;

    @Before
    public void user() {
        BackendServer.state.addUser(DID);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // DataStore is static, so a value left from a previous test would carry over.
        DataStore.joke_to_play = "";
    }

    /** A task of this user; recorded: its call ended and the gateway handed over the WAV. */
    static BackendServer.Task task(String id, String name, boolean recorded, boolean generated) {
        BackendServer.Task t = new BackendServer.Task();
        t.taskId = id;
        // oid gives the recording's names, e.g. task 1 has rec1.wav on the server, rec1.mp3 once
        // downloaded, and share id rec1.
        t.oid = "rec" + id;
        t.did = DID;
        t.dst = "600111222";
        t.name = name;
        t.date = "01-02-2024 10:00";
        t.generated = generated;
        BackendServer.state.tasks.put(id, t);
        if (recorded) BackendServer.recordingReady(id, WAV);
        return t;
    }

    static String url(BackendServer.Task t) {
        // Address the player streams a task's recording from.
        return "http://master.example:8080/lua/juasapplive/recordings/" + t.oid + ".wav";
    }

    /** Lets real and looper time pass (dialogs, delayed posts, playback) until done holds. */
    static void settle(BooleanSupplier done) {
        // Each poll moves the looper clock forward 50 ms before checking, so delayed posts and
        // playback progress between checks; the limit is 20 s of real time.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        }, 20000);
    }

    /** MainActivity, then a swipe to its second tab; early: the pager is on that tab before its first layout. */
    private void openTab(boolean early) {
        // Only create() runs here, so with early the pager is set to tab 1 before start, resume
        // and the first layout.
        screen = Robolectric.buildActivity(MainActivity.class).create();
        if (early) ((ViewPager) screen.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        screen.start().postCreate(null).resume().visible();
        findTab();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
    }

    private void openTab() {
        openTab(false);
    }

    private void findTab() {
        main = screen.get();
        // Keeps the last MyRecordingsFragment found; if none is found, tab keeps its previous
        // value.
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyRecordingsFragment) tab = (MyRecordingsFragment) f;
        }
    }

    /** A pull on the list: the layout turns its spinner on and calls its listener. */
    private void swipe() throws Exception {
        SwipeRefreshLayout layout = tab.getView().findViewById(R.id.swipe_container);
        // The listener is read from the layout's declared field and called directly, which is what
        // a pull gesture does once the spinner is on. The wait then ends when the fragment turns
        // the spinner off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle(() -> !layout.isRefreshing());
    }

    private ListView list() {
        return tab.getView().findViewById(R.id.myRecordings);
    }

    private View row(int i) {
        // getChildAt counts the row views laid out on screen, not adapter positions.
        return list().getChildAt(i);
    }

    private void showRows(int n) {
        // Both the adapter count and the laid-out rows must reach n, so the rows can be read right
        // after.
        settle(() -> list().getAdapter() != null && list().getAdapter().getCount() == n && list().getChildCount() == n);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.textName)).getText().toString();
    }

    private static int speakerIcon(View row) {
        // Resource id the button's drawable was created from, e.g. btn_play_grey or btn_stop_grey.
        return shadowOf(((ImageButton) row.findViewById(R.id.imageButtonSpeaker)).getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog dialogSaying(String text) {
        settle(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // getMessage returns a CharSequence, which may be null; String.valueOf turns it into a
            // String for the comparison.
            return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private boolean playing(String source) {
        MediaPlayer p = players.get(players.size() - 1);
        // Playing means all three: the last player runs, its source is the one given, and the
        // window keeps the screen on.
        return p.isPlaying() && shadowOf(p).getDataSource().equals(DataSource.toDataSource(source))
                && (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private Intent chooser() {
        Intent[] found = new Intent[1];
        settle(() -> {
            Intent i;
            // Started activities are drained and non-chooser ones dropped; the intent wrapped in
            // the chooser's EXTRA_INTENT is returned.
            while (found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) found[0] = i.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void recordingAppearsOnceReadyThenIsGeneratedAndPlayed() throws Exception {
        BackendServer.Task t = task("1", "Ana", false, false);
        // 600000 ms of media keeps the player running through the checks below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(t)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        openTab();
        // With a task whose recording is not ready, the tab shows its textograbacion view and no
        // row.
        settle(() -> tab.getView().findViewById(R.id.textograbacion).getVisibility() == View.VISIBLE);

        BackendServer.recordingReady("1", WAV);
        swipe();
        showRows(1);
        assertEquals("Ana", name(row(0)));
        // Record controls stay invisible until the task is generated.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.layoutRecordControls).getVisibility());

        row(0).findViewById(R.id.imageGenerator).performClick();
        dialogSaying(main.getString(R.string.confirmGenerateTask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> playing(url(t)));
        // Confirming generation marks the task generated on the backend and starts playing its
        // URL. The row then shows its controls and hides the generator button.
        assertTrue(t.generated);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layoutRecordControls).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.imageButtonGenerator).getVisibility());

        ImageButton speaker = row(0).findViewById(R.id.imageButtonSpeaker);
        assertEquals(R.drawable.btn_stop_grey, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        speaker.performClick();
        assertFalse(players.get(players.size() - 1).isPlaying());
        assertEquals(R.drawable.btn_play_grey, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        // Tapping stop pauses the player, swaps the icon back to play and clears the
        // keep-screen-on flag.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void downloadedRecordingPlaysFromTheFileThenOffersSharing() throws Exception {
        BackendServer.Task t = task("1", "Ana", true, true);
        // Download target is under external storage, named after the task's oid.
        File file = new File(Environment.getExternalStorageDirectory(), "Juasapp_live/recordings/rec1.mp3");
        // A 1000 ms length lets playback end while settle advances the clock; the share prompt is
        // awaited after that.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openTab();
        showRows(1);

        row(0).findViewById(R.id.imageButtonDownload).performClick();
        dialogSaying(main.getString(R.string.downloadingSuccess));
        assertArrayEquals(WAV, Files.readAllBytes(file.toPath()));

        row(0).findViewById(R.id.imageButtonSpeaker).performClick();
        settle(() -> playing(file.getAbsolutePath()));
        dialogSaying(main.getString(R.string.confirmShareDialog)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent send = chooser();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text carries the oid as id, here rec1.
        assertEquals("http://share.example:8080/lua/juasapplive/web/share_to_joke?id=rec1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedThenDeletedByLongPressAndGoneAfterRefresh() throws Exception {
        BackendServer.Task ana = task("1", "Ana", true, true);
        task("2", "Luis", true, true);
        openTab();
        showRows(2);
        // Task 2 (Luis) is listed above task 1, so row 1 is Ana.
        assertEquals("Luis", name(row(0)));

        row(1).findViewById(R.id.imageButtonShare).performClick();
        assertEquals("http://share.example:8080/lua/juasapplive/web/share_to_joke?id=rec1",
                chooser().getStringExtra(Intent.EXTRA_TEXT));

        row(1).findViewById(R.id.lyt_general).performLongClick();
        dialogSaying(main.getString(R.string.confirmDeleteTask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        showRows(1);
        // Deleting hides the task on the backend (visible false) instead of removing it, and the
        // refreshed list must leave it out.
        assertFalse(ana.visible);
        swipe();
        showRows(1);
        assertEquals("Luis", name(row(0)));
    }

    @Test
    public void rowShowsPlayAgainOnceItsRecordingIsStoppedOrEnds() throws Exception {
        BackendServer.Task t = task("1", "Ana", true, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(t)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        openTab();
        showRows(1);
        row(0).findViewById(R.id.imageButtonSpeaker).performClick();
        settle(() -> playing(url(t)));
        // A refresh while the recording plays rebuilds the rows. After it, the speaker shows play,
        // and the next tap brings the share prompt.
        swipe();
        showRows(1);
        assertEquals(R.drawable.btn_play_grey, speakerIcon(row(0)));
        row(0).findViewById(R.id.imageButtonSpeaker).performClick();
        dialogSaying(main.getString(R.string.confirmShareDialog));
        ((BaseAdapter) list().getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.btn_play_grey, speakerIcon(row(0)));
    }

    @Test
    public void generateAndDeleteThatReachNoServerSaySoAndChangeNothing() {
        BackendServer.Task t = task("1", "Ana", true, false);
        openTab();
        showRows(1);
        String server = ModelConstants.SERVER_URL;
        // Port 1 on the master host, so generate and delete cannot connect. The address is
        // restored in finally because SERVER_URL is static.
        ModelConstants.SERVER_URL = "http://master.example:1";
        try {
            row(0).findViewById(R.id.imageGenerator).performClick();
            dialogSaying(main.getString(R.string.confirmGenerateTask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialogSaying(main.getString(R.string.unableConnect));
            row(0).findViewById(R.id.lyt_general).performLongClick();
            dialogSaying(main.getString(R.string.confirmDeleteTask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialogSaying(main.getString(R.string.unableConnect));
        } finally {
            ModelConstants.SERVER_URL = server;
        }
        showRows(1);
        // Neither failed call may change the row or the task.
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.layoutRecordControls).getVisibility());
        assertFalse(t.generated);
    }

    @Test
    public void tabShownBeforeItsViewExistsLoadsOnceItDoes() {
        task("1", "Ana", true, true);
        // Covers a tab selected before its view exists; it must still load once the view is made.
        openTab(true);
        showRows(1);
        assertEquals("Ana", name(row(0)));
    }

    @Test
    public void twoRowsDeletedInQuickSuccessionLeaveTheThird() {
        BackendServer.Task ana = task("1", "Ana", true, true);
        task("2", "Luis", true, true);
        task("3", "Eva", true, true);
        openTab();
        showRows(3);
        // Rows are Eva, Luis, Ana. Both deletes are confirmed without waiting for the list to
        // shrink, so row 1 is still Luis on the second pass and only Ana may stay.
        for (int i = 0; i < 2; i++) {
            row(i).findViewById(R.id.lyt_general).performLongClick();
            dialogSaying(main.getString(R.string.confirmDeleteTask)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        showRows(1);
        assertEquals("Ana", name(row(0)));
        assertTrue(ana.visible);
    }

    @Test
    public void downloadCutShortLeavesNoFile() throws Exception {
        // Port 0 takes a free port; response length 0 means a body of unknown length. The handler
        // writes the WAV and then throws, so the download breaks off after some data.
        HttpServer cut = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        cut.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(WAV);
            ex.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cut.start();
        // Recordings are fetched from baseUrl, so the download goes to the failing server.
        BackendServer.state.baseUrl = "http://localhost:" + cut.getAddress().getPort();
        task("1", "Ana", true, true);
        openTab();
        showRows(1);
        row(0).findViewById(R.id.imageButtonDownload).performClick();
        dialogSaying(main.getString(R.string.downloadingError));
        cut.stop(0);
        // A broken download must leave no partial rec1.mp3 behind.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Juasapp_live/recordings/rec1.mp3").exists());
    }

    @Test
    public void rebuiltScreenStopsThePlayingRecordingAndLeavesTheOldCreditLabel() {
        BackendServer.Task t = task("1", "Ana", true, true);
        // 600000 ms keeps the recording playing when the screen is rebuilt.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(t)), new ShadowMediaPlayer.MediaInfo(600000, 0));
        openTab();
        showRows(1);
        row(0).findViewById(R.id.imageButtonSpeaker).performClick();
        settle(() -> playing(url(t)));
        MediaPlayer old = players.get(players.size() - 1);
        TextView oldCredit = main.findViewById(R.id.txtCredit);
        // The old label is blanked, so any later write to it by the rebuilt screen would show.
        oldCredit.setText("");

        screen.recreate();
        findTab();
        showRows(1);
        assertFalse(old.isPlaying());
        assertEquals("", oldCredit.getText().toString());
    }
}

/*
 * Exercises the gateway session that MainActivity opens, DialerActivity's call screen, and the two
 * effects tabs, SoundsFragment and CategoryFragment. GatewayServer answers the calls and
 * BackendServer stores the recordings. registeredSession is the usual first step: it waits for
 * DataStore.session and adds task 7, whose wav field is where a finished call's recording is
 * expected to land. dial builds the call screen for a number and established waits until the call
 * reports audio. Log lines under the juasapplive tag serve as a record of session and call events.
 * The 2:30 countdown is driven with idleFor on the main looper rather than real waiting.
 */
package es.dravonix.app.juasapplive;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvanix.fpwcsapi.bean.Connection;
import com.norvanix.fpwcsapi.bean.Data;
import com.norvanix.fpwcsapi.session.Session;
import com.norvanix.fpwcsapi.session.SessionEvent;
import com.norvanix.fpwcsapi.session.StreamOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import es.dravonix.app.juasapplive.fragments.CategoryFragment;
import es.dravonix.app.juasapplive.fragments.SoundsFragment;
import es.dravonix.app.juasapplive.util.DataStore;
import stubs.backend.BackendServer;
import stubs.gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calling session, the call screen (DialerActivity) and the effects tabs. */
public class DialerTest extends AppTest {
    /**
     * A number GatewayServer takes to ESTABLISHED; 698999, used in failedCallClosesTheScreen, is
     * one it reports as FAILED.
     */
    private static final String CALLEE = "6987";

    /**
     * The log keeps growing over a test, so callers take counts or a sublist past a remembered
     * size instead of assuming a fresh log.
     */
    static List<String> logs() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("juasapplive")) out.add(item.msg);
        return out;
    }

    /** MainActivity connects the session; the backend has task 7, the callee 6987. */
    static void registeredSession() {
        // Only create and start are run; the session is expected to connect without a resume.
        Robolectric.buildActivity(MainActivity.class).create().start();
        idleUntil(() -> DataStore.session != null, 10000);
        BackendServer.Task t = new BackendServer.Task();
        t.taskId = "7";
        t.oid = "t7";
        t.did = "device1";
        t.dst = "600000000";
        synchronized (BackendServer.state) {
            BackendServer.state.tasks.put("7", t);
        }
    }

    /**
     * The callee goes in the Numero extra; setup takes the screen through create, start and
     * resume, after which the call is expected to be placed.
     */
    static ActivityController<DialerActivity> dial(String callee) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialerActivity.class).putExtra("Numero", callee);
        return Robolectric.buildActivity(DialerActivity.class, intent).setup();
    }

    static void established() {
        // The call counts as up once DataStore.call reports a non-null audio state; this throws,
        // failing the test, if DataStore.call is still null.
        idleUntil(() -> DataStore.call.getHasAudio() != null, 10000);
    }

    /**
     * Polls until task 7 holds a recording and returns those bytes, which proves that a finished
     * call reached the backend.
     */
    private static byte[] recording() {
        idleUntil(() -> BackendServer.state.task("7").wav != null, 10000);
        return BackendServer.state.task("7").wav;
    }

    /** The image buttons under a fragment's view, in layout order. */
    private static List<ImageButton> buttons(AppCompatActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return buttons(f.getView(), new ArrayList<>());
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * Depth-first, each parent before its children, so the indexes follow the layout's order; the
     * same list is filled and returned.
     */
    private static List<ImageButton> buttons(View view, List<ImageButton> out) {
        if (view instanceof ImageButton) out.add((ImageButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void mainActivityConnectsTheSessionAndHearsOfItsEnd() {
        Robolectric.buildActivity(MainActivity.class).create().start();
        // Right after create and start the session is still unset; it appears only later.
        assertNull(DataStore.session);
        idleUntil(() -> DataStore.session != null, 10000);
        assertSame(MainActivity.session, DataStore.session);
        // onConnected and onRegistered each log the connection's status.
        assertEquals(2, logs().stream().filter(s -> s.equals("ESTABLISHED") || s.equals("REGISTERED")).count());
        // Closing from the gateway side must reach the app, which then logs Disconnected.
        GatewayServer.closeSessions();
        idleUntil(() -> logs().contains("Disconnected"), 10000);
    }

    @Test
    public void aNewStartOfTheMainScreenClosesTheSessionBefore() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create().start();
        idleUntil(() -> DataStore.session != null, 10000);
        Session first = MainActivity.session;
        AtomicBoolean closed = new AtomicBoolean();
        // Registers a listener on the first session that only records its disconnection.
        first.on(new SessionEvent() {
            public void onAppData(Data data) { }
            public void onConnected(Connection connection) { }
            public void onRegistered(Connection connection) { }
            public void onDisconnection(Connection connection) { closed.set(true); }
        });
        // Restarting the screen is expected to close the old session and open a new one, held by
        // both MainActivity.session and DataStore.session.
        main.stop().restart();
        idleUntil(() -> closed.get() && MainActivity.session != first && DataStore.session == MainActivity.session, 10000);
    }

    @Test
    public void callIsPlacedWithCountdownSpeakerAndEndCallButton() {
        registeredSession();
        // Only log lines after this point count toward the three call statuses.
        int before = logs().size();
        ActivityController<DialerActivity> controller = dial(CALLEE);
        DialerActivity dialer = controller.get();
        TextView cron = dialer.findViewById(R.id.textView2);
        // Shown at once, to the second below the time left: 2:30 less the few ms setup took.
        assertTrue(cron.getText().toString(), cron.getText().toString().matches("(?s).* 02:(29|30)"));
        // trying, ring and established each reach the screen's listener, which logs the call's status.
        idleUntil(() -> logs().subList(before, logs().size()).stream()
                .filter(s -> s.matches("TRYING|RING|ESTABLISHED")).count() == 3, 10000);
        assertEquals("ESTABLISHED", GatewayServer.callStatus(CALLEE));
        // Sixty seconds of looper time take the display from 2:30 to 1:30, within the same second
        // of slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(cron.getText().toString(), cron.getText().toString().matches("(?s).* 01:(29|30)"));

        ImageButton speaker = dialer.findViewById(R.id.speaker);
        AudioManager audio = (AudioManager) dialer.getSystemService(Context.AUDIO_SERVICE);
        // The screen opens with the speakerphone off, and shows it.
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.manoslibres_gimp, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        // The first tap changes nothing: the speakerphone stays off and the icon plain. Only the
        // second tap turns both on and shows the green icon.
        speaker.performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.manoslibres_gimp, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        speaker.performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.manoslibres_gimp_verde, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        // Ending the call finishes the screen. The recording then arrives with a WAV header: RIFF
        // at bytes 0 to 3 and WAVE at bytes 8 to 11.
        dialer.findViewById(R.id.imageButtonEndCall).performClick();
        assertTrue(dialer.isFinishing());
        byte[] wav = recording();
        assertEquals("RIFF", new String(wav, 0, 4));
        assertEquals("WAVE", new String(wav, 8, 4));
        // The finished screen is destroyed, which hangs up a second time: the call stays as it ended.
        controller.pause().stop().destroy();
        // A stream played after it shows that the gateway has had that hangup.
        DataStore.session.createStream(new StreamOptions("after")).play();
        idleUntil(() -> GatewayServer.isPlaying("after"), 10000);
        assertEquals("FINISHED", GatewayServer.callStatus(CALLEE));
        // The second hangup neither changes the status nor replaces the stored recording object.
        assertSame(wav, BackendServer.state.task("7").wav);
    }

    @Test
    public void countdownEndsTheCallAt2m30() {
        registeredSession();
        DialerActivity dialer = dial(CALLEE).get();
        established();
        // 150 s is exactly 2:30, the point at which the countdown ends the call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150));
        assertTrue(dialer.isFinishing());
        recording();
    }

    @Test
    public void aClosedScreensCountdownLeavesTheNextCallAndTheAudioModeAlone() {
        registeredSession();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The mode before any call, which must be back once the last screen closes.
        int mode = audio.getMode();
        ActivityController<DialerActivity> first = dial(CALLEE);
        established();
        first.pause().stop().destroy();
        // Timeline: the first screen started at about 0 s and the second at about 100 s. After the
        // next 100 s, about 200 s have passed since the first started, beyond its 150 s, while the
        // second has used about 100 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        ActivityController<DialerActivity> second = dial(CALLEE);
        established();
        // The first screen's 2:30 has run out, the second's has not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        // A stream played after it shows that the gateway has had whatever the screens sent.
        DataStore.session.createStream(new StreamOptions("after")).play();
        idleUntil(() -> GatewayServer.isPlaying("after"), 10000);
        // The call is still up, so the destroyed screen's countdown ended nothing.
        assertEquals("ESTABLISHED", GatewayServer.callStatus(CALLEE));
        assertFalse(second.get().isFinishing());
        second.pause().stop().destroy();
        assertEquals(mode, audio.getMode());
    }

    @Test
    public void failedCallClosesTheScreen() {
        registeredSession();
        // The screen closes by itself; the test only waits.
        DialerActivity dialer = dial("698999").get();
        idleUntil(dialer::isFinishing, 10000);
        assertEquals("FAILED", GatewayServer.callStatus("698999"));
    }

    @Test
    public void callFinishedByTheFarEndClosesTheScreen() {
        registeredSession();
        DialerActivity dialer = dial(CALLEE).get();
        established();
        // finishCall is expected to return true, meaning GatewayServer had this call to end.
        assertTrue(GatewayServer.finishCall(CALLEE));
        idleUntil(dialer::isFinishing, 10000);
        recording();
    }

    @Test
    public void leavingTheScreenHangsUp() {
        registeredSession();
        ActivityController<DialerActivity> controller = dial(CALLEE);
        established();
        // Leaving through the lifecycle, without the end button, must also hang up and produce a
        // recording.
        controller.pause().stop().destroy();
        recording();
        assertEquals("FINISHED", GatewayServer.callStatus(CALLEE));
    }

    @Test
    public void effectsSendTheirDigitsOverTheCall() {
        registeredSession();
        DialerActivity dialer = dial(CALLEE).get();
        established();
        // Effects tab: the 8th sound (rifle) is category 1, position 2.
        buttons(dialer, SoundsFragment.class).get(7).performClick();
        // Digits build up per callee; the rifle, category 1 and position 2, adds 102.
        idleUntil(() -> "102".equals(GatewayServer.dtmf(CALLEE)), 10000);

        // Categories tab: back, 4 categories, then the 20 sounds, hidden until a category is picked.
        List<ImageButton> tab = buttons(dialer, CategoryFragment.class);
        // Index 0 is back, indexes 1 to 4 are the categories, and the sounds follow five to a
        // category. Picking index 4, the fourth category, shows back and only sounds 15 to 19.
        tab.get(4).performClick();
        assertEquals(View.VISIBLE, tab.get(0).getVisibility());
        for (int i = 1; i < 5; i++) assertEquals(View.GONE, tab.get(i).getVisibility());
        for (int i = 0; i < 20; i++) assertEquals(i >= 15 ? View.VISIBLE : View.GONE, tab.get(5 + i).getVisibility());
        // Sound 17 is category 3, position 2, so 302 follows the earlier 102, the same pattern
        // that gave the rifle 102.
        tab.get(5 + 17).performClick();
        idleUntil(() -> "102302".equals(GatewayServer.dtmf(CALLEE)), 10000);
        // Back brings the category list back and hides every sound.
        tab.get(0).performClick();
        assertEquals(View.GONE, tab.get(0).getVisibility());
        for (int i = 1; i < 5; i++) assertEquals(View.VISIBLE, tab.get(i).getVisibility());
        for (int i = 5; i < 25; i++) assertEquals(View.GONE, tab.get(i).getVisibility());
    }

    /** Taps the wolf on both effects tabs of an order screen; gives the players that then play it. */
    private static long wolfPlayers(CallActivity screen, List<ShadowMediaPlayer> players, DataSource lobo) {
        // Index 15 on the effects tab is the wolf, and so is sound 15 on the categories tab once
        // the fourth category is picked. Only players started on the lobo source are counted.
        buttons(screen, SoundsFragment.class).get(15).performClick();
        List<ImageButton> tab = buttons(screen, CategoryFragment.class);
        tab.get(4).performClick();
        tab.get(5 + 15).performClick();
        return players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED
                && lobo.equals(p.getDataSource())).count();
    }

    @Test
    public void audioModeSoundPlaysItsAsset() throws Exception {
        // An asset is known by its place in the app's package.
        List<FileDescriptor> fds = new ArrayList<>();
        // Each asset descriptor the app opens is collected so that its closing can be checked
        // afterwards.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            fds.add(fd);
            return "asset@" + offset;
        });
        Context context = RuntimeEnvironment.getApplication();
        DataSource lobo;
        try (AssetFileDescriptor afd = context.getAssets().openFd("sounds/lobo.wav")) {
            lobo = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        // Gives the lobo source a 1000 ms duration and no preparation delay, so the shadow player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(lobo, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, including those of later screens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent(context, CallActivity.class).putExtra("pitch", 1.0);

        ActivityController<CallActivity> order = Robolectric.buildActivity(CallActivity.class, intent).setup();
        assertEquals(2, wolfPlayers(order.get(), players, lobo));
        // Each tab has one player, which goes with the screen; each asset is closed once a player has it.
        assertEquals(2, players.size());
        // FileDescriptor.valid turns false once a descriptor is closed.
        assertTrue(fds.stream().noneMatch(FileDescriptor::valid));
        order.pause().stop().destroy();
        // END is a player's state after release, so destroying the screen released both players.
        assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));

        // An order screen recreated by the system, as on a rotation, keeps its tabs in audio mode
        // although the call screen's tabs were made since.
        registeredSession();
        order = Robolectric.buildActivity(CallActivity.class, intent).setup();
        dial(CALLEE);
        established();
        // Two more started lobo players and an empty digit string for the callee show that the
        // recreated screen's taps went to local audio and not to the call.
        assertEquals(2, wolfPlayers(order.recreate().get(), players, lobo));
        assertEquals("", GatewayServer.dtmf(CALLEE));
    }
}

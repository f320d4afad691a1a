/*
 * Checks the tab strips of Main, Call and Dialer, the voices list and the settings tab. Legacy
 * graphics mode is used so a drawn Canvas records its rectangles for the indicator checks.
 * startMain adds the device's backend user and hooks MediaPlayer creation, so player and media
 * refer to the last player the app made. tabs draws a strip and checks that its first drawn
 * rectangle has the selected color and spans the selected tab. The sample test maps each asset
 * file descriptor to a data source named by its offset, so every MP3 the app opens has registered
 * media info.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tab strips (Main, Call, Dialer), the voices tab and the settings tab. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TabsAndVoicesTest extends AppTest {

    /**
     * Voice names in list order; PICTURES gives the drawable for the same index, and both hold
     * nine entries to match the adapter's count.
     */
    private static final int[] VOICES = {R.string.voz_pitufo, R.string.voz_ardilla, R.string.voz_helio, R.string.voz_aguda,
            R.string.voz_normal, R.string.voz_grave, R.string.voz_robot, R.string.voz_demonio, R.string.voz_monsturo};
    private static final int[] PICTURES = {R.drawable.voz_de_pitufo, R.drawable.voz_de_ardilla, R.drawable.voz_de_helio,
            R.drawable.voz_aguda, R.drawable.voz_normal, R.drawable.voz_grave, R.drawable.voz_de_robot,
            R.drawable.voz_de_demonio, R.drawable.voz_de_monstruo};

    /**
     * Set by the create listener in startMain; each new MediaPlayer replaces both this shadow and
     * media, so they refer to the most recent player.
     */
    private ShadowMediaPlayer player;
    private android.media.MediaPlayer media;

    private MainActivity startMain() {
        BackendServer.state.addUser(Utils.getDID(RuntimeEnvironment.getApplication()));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            media = mp;
            player = shadow;
        });
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The tab titles, checking that the indicator is drawn under the selected one. */
    private static ViewGroup tabs(Activity a, int selected) {
        // The sliding tabs view holds one strip whose children are the title views, indexed like
        // the pages.
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.sliding_tabs)).getChildAt(0);
        // The bitmap is sized to the strip so the whole strip, indicator included, is drawn into
        // the recording canvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(strip.getWidth(), strip.getHeight(), Bitmap.Config.ARGB_8888));
        strip.draw(canvas);
        // Only the first drawn rectangle is read, so the indicator must be the first rectangle the
        // strip draws; its edges must match the selected tab within half a pixel.
        ShadowCanvas.RectPaintHistoryEvent rect = shadowOf(canvas).getDrawnRect(0);
        View tab = strip.getChildAt(selected);
        assertTrue(tab.getWidth() > 0);
        assertEquals(a.getResources().getColor(R.color.menu_element_selected), rect.paint.getColor());
        assertEquals(tab.getLeft(), rect.left, 0.5f);
        assertEquals(tab.getRight(), rect.right, 0.5f);
        return strip;
    }

    private static String title(ViewGroup strip, int i) {
        return ((TextView) strip.getChildAt(i)).getText().toString();
    }

    @Test
    public void tabsShowTheirPagesAndATapSelectsItsPage() {
        MainActivity main = startMain();
        ViewGroup strip = tabs(main, 0);
        assertEquals(3, strip.getChildCount());
        assertEquals(s(R.string.voces), title(strip, 0));
        assertEquals(s(R.string.myRecordings), title(strip, 1));
        assertEquals(s(R.string.config), title(strip, 2));

        // Tapping the third title and letting 2 s of looper time pass for the scroll moves the
        // pager to page 2 and the indicator under that title.
        strip.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        tabs(main, 2);

        // CallActivity is built with a pitchActivity extra and shows two tabs: effects, then
        // category.
        Activity call = Robolectric.buildActivity(CallActivity.class, new Intent().putExtra("pitchActivity", "x")).setup().get();
        strip = tabs(call, 0);
        assertEquals(2, strip.getChildCount());
        assertEquals(s(R.string.efects), title(strip, 0));
        assertEquals(s(R.string.category), title(strip, 1));

        // The dialer needs the registered calling session Main makes.
        idleUntil(() -> DataStore.session != null, 20000);
        // The dialer is opened with a Numero extra only after the session exists; its strip has
        // the same two titles as the call screen.
        Activity dialer = Robolectric.buildActivity(DialerActivity.class, new Intent().putExtra("Numero", "698999"))
                .setup().get();
        strip = tabs(dialer, 0);
        assertEquals(s(R.string.efects), title(strip, 0));
        assertEquals(s(R.string.category), title(strip, 1));
        // On the dialer, tapping the second title moves the indicator to it.
        strip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tabs(dialer, 1);
    }

    @Test
    public void voicesShowNineWithPicturesAndATapOpensTheCallScreen() {
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.myPitchs);
        // The adapter must hold exactly nine voices.
        assertEquals(9, list.getAdapter().getCount());
        for (int i = 0; i < 9; i++) {
            // Each row is built from the adapter with no recycled view, so its name and picture
            // come straight from getView; row i must match VOICES[i] and PICTURES[i].
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(s(VOICES[i]), ((TextView) row.findViewById(R.id.textName)).getText().toString());
            ImageView picture = row.findViewById(R.id.Icono);
            assertEquals(PICTURES[i], shadowOf(picture.getDrawable()).getCreatedFromResId());
        }

        // The third row is the helium voice: its click starts CallActivity with a pitch of 1.6,
        // and the call screen's toolbar shows that voice's name.
        list.getChildAt(2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1.6, intent.getDoubleExtra("pitch", 0), 0);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        assertEquals(s(R.string.voz_helio), ((Toolbar) call.findViewById(R.id.toolbar_back)).getTitle().toString());

        // The row's call button does the same.
        list.getChildAt(4).findViewById(R.id.imageButtonContinue).performClick();
        // The fifth row's call button starts the same screen with the normal voice's name and a
        // pitch of 1.0.
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(s(R.string.voz_normal), intent.getStringExtra("pitchActivity"));
        assertEquals(1.0, intent.getDoubleExtra("pitch", 0), 0);
    }

    @Test
    @Config(qualifiers = "es-rES")
    public void aSamplePlaysOneAtATimeAndStops() throws Exception {
        // The device plays the voice samples of its display language ("español" here).
        List<FileDescriptor> fds = new ArrayList<>();
        // Records each descriptor the player is handed and names its source by offset, so nine
        // assets in one package give nine distinct sources; the descriptors are checked at the
        // end.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            fds.add(fd);
            return "asset@" + offset;
        });
        // Registers 1 s of media info for each of the nine Spanish samples at its asset offset, so
        // the shadow player can prepare and play any of them.
        for (int n = 1; n <= 9; n++) {
            long offset = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/español/" + n + ".mp3").getStartOffset();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.myPitchs);
        ImageButton first = list.getChildAt(0).findViewById(R.id.imageButtonSpeaker);
        ImageButton third = list.getChildAt(2).findViewById(R.id.imageButtonSpeaker);
        // Offset of the third sample, used to check which source the player holds after the third
        // speaker is tapped.
        long thirdOffset = main.getAssets().openFd("sounds/español/3.mp3").getStartOffset();

        // A tap plays the row's sample and turns its icon into the stop button.
        first.performClick();
        assertTrue(media.isPlaying());
        assertEquals(R.drawable.btn_stop_grey, shadowOf(first.getDrawable()).getCreatedFromResId());

        // Starting the third sample while the first plays: the player now holds the third source,
        // the first icon returns to play and the third shows stop.
        third.performClick();
        assertTrue(media.isPlaying());
        assertEquals(DataSource.toDataSource("asset@" + thirdOffset), player.getDataSource());
        assertEquals(R.drawable.btn_play_grey, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.btn_stop_grey, shadowOf(third.getDrawable()).getCreatedFromResId());

        // A second tap on the playing sample stops it and restores its play icon.
        third.performClick();
        assertFalse(media.isPlaying());
        assertEquals(R.drawable.btn_play_grey, shadowOf(third.getDrawable()).getCreatedFromResId());
        // Each sample's asset is closed once the player has it.
        assertTrue(fds.stream().noneMatch(FileDescriptor::valid));

        // A sample playing when the voices list is built again stops with its player.
        first.performClick();
        // Keeps the player still playing before startMain builds a new Main; that old player must
        // reach END, meaning it was released.
        android.media.MediaPlayer playing = media;
        startMain();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void settingsOpensHelpRecommendAndTermsAndRefreshesTheCredit() {
        BackendServer.state.addUser(Utils.getDID(RuntimeEnvironment.getApplication()));
        // Recreated, as on a rotation: the settings tab the system restores updates the new screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        TextView credit = main.findViewById(R.id.txtCredit);
        // The backend's starting credit of 1 uses the singular credit string; after it is set to
        // 7, selecting the settings tab must refresh the text to the plural credits string.
        String one = String.format(s(R.string.credit), 1);
        idleUntil(() -> credit.getText().toString().equals(one), 10000);
        BackendServer.state.user(Utils.getDID(main)).credit = 7;

        ((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(2).performClick();
        String seven = String.format(s(R.string.credits), 7);
        idleUntil(() -> credit.getText().toString().equals(seven), 10000);

        // buttons and screens are parallel: each button must start the screen at the same index.
        int[] buttons = {R.id.buttonSupport, R.id.buttonRecommend, R.id.buttonTerms};
        Class<?>[] screens = {HelpAndSugestionsActivity.class, RecommendActivity.class, TermsAndConditionsActivity.class};
        for (int i = 0; i < 3; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(intent);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void settingsShownBeforeItsViewIsBuiltLeavesTheAppRunning() {
        BackendServer.state.addUser(Utils.getDID(RuntimeEnvironment.getApplication()));
        // Uncaught exceptions are collected rather than ending the run, and the previous handler
        // is put back in finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The controller is only created, so the pager can be moved to the settings page
            // before start and resume.
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
            // The pager opens on the settings page: it is marked visible before its view exists.
            ((ViewPager) c.get().findViewById(R.id.viewpager)).setCurrentItem(2);
            c.start().resume().visible();
            // The screen's own credit refresh runs after any the page started.
            idleUntil(() -> DataStore.lastCredit == 1, 10000);
            // The list of crashes is the failure message if any were caught.
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}

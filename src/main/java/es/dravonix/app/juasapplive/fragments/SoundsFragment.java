/*
 * Fills a layout with twenty sound buttons, each with a caption below it. Depending on the mode
 * given to newInstance, a button either plays a bundled WAV file from the app assets or sends
 * three DTMF digits over a call. onCreateView drives everything: it fills a Sound array through
 * setSounds, turns it into image buttons and caption TextViews, wraps each pair in nested
 * LinearLayouts, and then attaches click listeners. In audio mode every button shares one
 * MediaPlayer held by the fragment, and onDestroy releases it. The static nameActive and
 * speakerActive fields record the last sound started and are shared by all instances of the class.
 */
package es.dravonix.app.juasapplive.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.norvanix.fpwcsapi.session.Call;

import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.entity.Category;
import es.dravonix.app.juasapplive.entity.Sound;
import es.dravonix.app.juasapplive.util.DataStore;

import java.io.IOException;
import java.text.Normalizer;

public class SoundsFragment extends Fragment {

    String mode;
    /**
     * Sound data at indices 0 to 19. Index i lines up with sounds[i] and soundsName[i], and the
     * listener loop in onCreateView relies on that to pair each button with its digits and file.
     */
    Sound[] s;
    ImageButton[] sounds;
    ImageButton backButton;
    LinearLayout scroll;
    LinearLayout indv;
    TextView[] soundsName, catName;
    TextView backText;
    ImageButton[] categories;
    Category[] c;
    /**
     * Created in onCreateView only when mode is audio, so it stays null in any other mode;
     * onDestroy checks for that before releasing it.
     */
    MediaPlayer mediaPlayer;
    Context context;
    ProgressDialog loading;
    Activity activity;
    /**
     * Static, so it is shared by every instance and outlives any one fragment. It holds the
     * accent-stripped file name of the last sound started, and the click handler compares against
     * it to tell a repeat press from a press on a different sound.
     */
    static String nameActive = "";
    /**
     * Set to the button whose sound was last started; the shown code only ever writes it.
     */
    static ImageButton speakerActive;

    /**
     * The mode is kept in the fragment's arguments, so each instance keeps its own, also when the
     * system recreates it. Click listeners are attached only for "audio" and "call".
     */
    public static SoundsFragment newInstance(String mod) {
        SoundsFragment myFragment = new SoundsFragment();
        Bundle args = new Bundle();
        args.putString("mode", mod);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Function to set name and picture of every button in the grid
     */
    public Sound  [] setSounds(Sound[] s){
        // Expects an array of at least 20 non-null Sound objects and fills them in place,
        // returning the same array; a shorter array throws ArrayIndexOutOfBoundsException. Besides
        // name and picture it sets category, the three DTMF digits and the asset file base name.
        s[0].name = getResources().getString( R.string.pedo);
        s[1].name = getResources().getString( R.string.eructo);
        s[2].name = getResources().getString( R.string.risas);
        s[3].name = getResources().getString( R.string.vajilla);
        s[4].name = getResources().getString( R.string.ovacion);
        s[5].name = getResources().getString( R.string.pistola);
        s[6].name = getResources().getString( R.string.metralleta);
        s[7].name = getResources().getString( R.string.rifle);
        s[8].name = getResources().getString( R.string.granada);
        s[9].name = getResources().getString( R.string.laser);
        s[10].name = getResources().getString( R.string.explosion);
        s[11].name = getResources().getString( R.string.bomberos);
        s[12].name = getResources().getString( R.string.policia);
        s[13].name = getResources().getString( R.string.helicoptero);
        s[14].name = getResources().getString( R.string.grito);
        s[15].name = getResources().getString( R.string.lobo);
        s[16].name = getResources().getString( R.string.leon);
        s[17].name = getResources().getString( R.string.oso);
        s[18].name = getResources().getString( R.string.mono);
        s[19].name = getResources().getString( R.string.perro);
        s[0].pic = R.drawable.pedo;
        s[1].pic = R.drawable.eructo;
        s[2].pic = R.drawable.risas;
        s[3].pic = R.drawable.vajilla;
        s[4].pic = R.drawable.ovacion;
        s[5].pic = R.drawable.pistola;
        s[6].pic = R.drawable.metralleta;
        s[7].pic = R.drawable.rifle;
        s[8].pic = R.drawable.granada;
        s[9].pic = R.drawable.laser;
        s[10].pic = R.drawable.explosion;
        s[11].pic = R.drawable.bomberos;
        s[12].pic = R.drawable.policia;
        s[13].pic = R.drawable.helicoptero;
        s[14].pic = R.drawable.grito;
        s[15].pic = R.drawable.lobo;
        s[16].pic = R.drawable.leon;
        s[17].pic = R.drawable.oso;
        s[18].pic = R.drawable.mono;
        s[19].pic = R.drawable.perro;
        // Entries form four consecutive blocks of five, one block per category, and the DTMF1 and
        // DTMF3 values below follow the same grouping.
        s[0].category = "Humor";
        s[1].category = "Humor";
        s[2].category = "Humor";
        s[3].category = "Humor";
        s[4].category = "Humor";
        s[5].category = "Armas";
        s[6].category = "Armas";
        s[7].category = "Armas";
        s[8].category = "Armas";
        s[9].category = "Armas";
        s[10].category = "Emergencias";
        s[11].category = "Emergencias";
        s[12].category = "Emergencias";
        s[13].category = "Emergencias";
        s[14].category = "Emergencias";
        s[15].category = "Animales";
        s[16].category = "Animales";
        s[17].category = "Animales";
        s[18].category = "Animales";
        s[19].category = "Animales";
        // DTMF1 is the block index from 0 to 3, so it always matches the category set above.
        s[0].DTMF1 = 0;
        s[1].DTMF1 = 0;
        s[2].DTMF1 = 0;
        s[3].DTMF1 = 0;
        s[4].DTMF1 = 0;
        s[5].DTMF1 = 1;
        s[6].DTMF1 = 1;
        s[7].DTMF1 = 1;
        s[8].DTMF1 = 1;
        s[9].DTMF1 = 1;
        s[10].DTMF1 = 2;
        s[11].DTMF1 = 2;
        s[12].DTMF1 = 2;
        s[13].DTMF1 = 2;
        s[14].DTMF1 = 2;
        s[15].DTMF1 = 3;
        s[16].DTMF1 = 3;
        s[17].DTMF1 = 3;
        s[18].DTMF1 = 3;
        s[19].DTMF1 = 3;
        // DTMF2 is 0 for every entry, so the second digit sent in call mode never varies.
        s[0].DTMF2 = 0;
        s[1].DTMF2 = 0;
        s[2].DTMF2 = 0;
        s[3].DTMF2 = 0;
        s[4].DTMF2 = 0;
        s[5].DTMF2 = 0;
        s[6].DTMF2 = 0;
        s[7].DTMF2 = 0;
        s[8].DTMF2 = 0;
        s[9].DTMF2 = 0;
        s[10].DTMF2 = 0;
        s[11].DTMF2 = 0;
        s[12].DTMF2 = 0;
        s[13].DTMF2 = 0;
        s[14].DTMF2 = 0;
        s[15].DTMF2 = 0;
        s[16].DTMF2 = 0;
        s[17].DTMF2 = 0;
        s[18].DTMF2 = 0;
        s[19].DTMF2 = 0;
        // DTMF3 is the position inside the block, from 0 to 4. For example, s[7] is third in block
        // 1, so in call mode it sends the digits 1, 0, 2.
        s[0].DTMF3 = 0;
        s[1].DTMF3 = 1;
        s[2].DTMF3 = 2;
        s[3].DTMF3 = 3;
        s[4].DTMF3 = 4;
        s[5].DTMF3 = 0;
        s[6].DTMF3 = 1;
        s[7].DTMF3 = 2;
        s[8].DTMF3 = 3;
        s[9].DTMF3 = 4;
        s[10].DTMF3 = 0;
        s[11].DTMF3 = 1;
        s[12].DTMF3 = 2;
        s[13].DTMF3 = 3;
        s[14].DTMF3 = 4;
        s[15].DTMF3 = 0;
        s[16].DTMF3 = 1;
        s[17].DTMF3 = 2;
        s[18].DTMF3 = 3;
        s[19].DTMF3 = 4;
        // Base names only. onCreateView strips accents, lower-cases the name and wraps it as
        // sounds/<name>.wav to form the asset path.
        s[0].file = "pedo";
        s[1].file = "eructo";
        s[2].file = "risas";
        s[3].file = "vajilla";
        s[4].file = "ovacion";
        s[5].file = "pistola";
        s[6].file = "metralleta";
        s[7].file = "rifle";
        s[8].file = "granada";
        s[9].file = "laser";
        s[10].file = "explosion";
        s[11].file = "bomberos";
        s[12].file = "policia";
        s[13].file = "helicoptero";
        s[14].file = "grito";
        s[15].file = "lobo";
        s[16].file = "leon";
        s[17].file = "oso";
        s[18].file = "mono";
        s[19].file = "perro";

        return s;
    }


    /**
     * @param sounds Declared but un-initialized ImageButton array
     * @param s      Sound data object array with name and imageResource to set button image
     * @return And ImageButton array with all ImageButton that we need
     */
    public ImageButton[] createSoundsButtons(ImageButton[] sounds, Sound[] s) {
        // The array passed in is ignored and replaced by a new one sized to s, so callers must use
        // the return value, as onCreateView does.
        sounds = new ImageButton[s.length];
        for (int i = 0; i < s.length; i++) {
            // Uses the context field, so this must run after onCreateView has assigned it.
            sounds[i] = new ImageButton(context);
            sounds[i].setImageResource(s[i].pic);
            sounds[i].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            sounds[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            sounds[i].setAdjustViewBounds(true);
            sounds[i].setBackgroundColor(Color.TRANSPARENT);
            // Reads back the params just applied so their margins can be zeroed on that same
            // object before it is set again.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sounds[i].getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            // Padding is given in raw pixels, so the gap looks smaller on dense screens.
            sounds[i].setPadding(9, 9, 0, 0);
            sounds[i].setLayoutParams(params);
        }
        return sounds;
    }

    /**
     * Creates one centered caption per Sound, each as wide as 19% of the display width in pixels.
     * For a 1080 px wide display this is (int) (1080 * .19) = 205 px. The method reads the
     * activity field, so it must run after onCreateView sets it.
     */
    public TextView[] getSoundsName(Sound[] s) {
        TextView[] soundsName = new TextView[s.length];

        Display display = activity.getWindowManager().getDefaultDisplay();
        int size_x;
        // Display.getSize exists only from API 13, so older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            size_x = size.x;
        } else {
            size_x = display.getWidth();
        }
        int item_height_px = (int) (size_x * .19);

        for (int i = 0; i < s.length; i++) {
            soundsName[i] = new TextView(context);
            soundsName[i].setText(s[i].name);
            soundsName[i].setWidth(item_height_px / 1);
            soundsName[i].setGravity(Gravity.CENTER);
            // The single-argument setTextSize takes scaled pixels, so the caption follows the
            // user's font size setting.
            soundsName[i].setTextSize(11);
        }
        return soundsName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.sounds_slider, container, false);
        // context and activity hold the same object, and both must be set before the helper
        // methods below are called, since those methods read them.
        context = getActivity();
        activity = getActivity();
        // getArguments is non-null only when the fragment was built through newInstance or given
        // arguments some other way; otherwise this line throws.
        mode = getArguments().getString("mode");

        scroll = (LinearLayout) v.findViewById(R.id.scroll_layout);

        loading = new ProgressDialog(context);
        // Not cancelable, so the back key cannot dismiss the dialog while it is shown.
        loading.setCancelable(false);
        loading.setMessage(context.getResources().getString(R.string.downloading));

        String country = DataStore.country.toLowerCase();

        // Exactly 20 objects, matching the indices that setSounds writes.
        s = new Sound[20];
        for (int i = 0; i < 20; i++) s[i] = new Sound();
        s = setSounds(s);


        sounds = createSoundsButtons(sounds, s);
        soundsName = getSoundsName(s);


        //CREO EL OBJETO QUE ALBERGA BOTON NOMBRE
        for (int i = 0; i < sounds.length; i++) {

            // Each item is a vertical LinearLayout. Its top child holds the button, and its
            // horizontal bottom child holds the caption inside its own wrapper, ll3.
            LinearLayout indv = new LinearLayout(context);
            LinearLayout sound = new LinearLayout(context);
            LinearLayout bottom = new LinearLayout(context);
            Display display = activity.getWindowManager().getDefaultDisplay();
            int size_x;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                size_x = size.x;
            } else {
                size_x = display.getWidth();
            }
            // Row height is 19.4% of display width, a little more than the 19% caption width. For
            // a 1080 px display this is (int) 209.52 = 209 px, used for the button row, the
            // caption row and its wrapper.
            int item_height_px = (int) (size_x * .194);
            LayoutParams param = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            indv.setLayoutParams(param);
            LayoutParams param1 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    item_height_px
            );
            sound.setLayoutParams(param1);
            LayoutParams param2 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    item_height_px
            );
            // A 7 px left margin shifts the caption row to the right, relative to the button's 9
            // px left padding.
            param2.setMargins(7, 0, 0, 0);
            bottom.setLayoutParams(param2);
            bottom.setWeightSum(200);
            LinearLayout ll3 = new LinearLayout(context);
            LayoutParams param3 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    item_height_px
            );
            ll3.setLayoutParams(param3);


            bottom.setOrientation(LinearLayout.HORIZONTAL);
            indv.setWeightSum(200);
            indv.setOrientation(LinearLayout.VERTICAL);

            ll3.addView(soundsName[i]);

            sound.addView(sounds[i]);

            bottom.addView(ll3);
            indv.addView(sound);
            indv.addView(bottom);

            // Items are appended in array order, so the on-screen order follows the indices used
            // in setSounds.
            scroll.addView(indv);

        } //FOR

        // A second pass attaches listeners. The digits are copied into final locals because the
        // anonymous listeners capture them.
        for (int i = 0; i < sounds.length; i++) {

            final int DTMF1 = s[i].DTMF1;
            final int DTMF2 = s[i].DTMF2;
            final int DTMF3 = s[i].DTMF3;
            final String path;

            if ("audio".equals(mode)) {

                // The player is made on the first pass and released in onDestroy. All buttons
                // share it, so only one sound plays at a time.
                if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
                String file = s[i].file;
                // NFKD splits an accented letter into its base letter plus a combining mark, and
                // the regex then drops the marks, so a name written as explosión would still map
                // to explosion.
                String normalizedMessageName = Normalizer.normalize(file, Normalizer.Form.NFKD);
                final String accentRemoved = normalizedMessageName.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").trim();

                // For example, s[10] gives sounds/explosion.wav.
                path = "sounds/" + accentRemoved.toLowerCase() + ".wav";
                sounds[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.button_animation);
                            v.startAnimation(hyperspaceJumpAnimation);
                            final ImageButton imgBtn = (ImageButton) v;
                            // openFd only works on assets stored uncompressed. If it fails, the
                            // IOException is caught below and the click plays nothing. The player
                            // keeps its own copy of the descriptor, so afd is closed at the end.
                            AssetFileDescriptor afd = context.getAssets().openFd(path);
                            // When nothing is playing, reset returns the player to its idle state
                            // so that setDataSource is allowed, and this button's sound is then
                            // loaded and started.
                            if (!mediaPlayer.isPlaying()) {
                                Log.d("Button", "Press audio button 1");
                                mediaPlayer.stop();
                                mediaPlayer.reset();
                                speakerActive = imgBtn;
                                nameActive = accentRemoved;
                                // prepare is synchronous, so it returns only after the asset is
                                // ready, and start can follow at once.
                                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } else {
                                // A press while any sound is playing always stops it first. The
                                // check below compares references, and each listener captured its
                                // own accentRemoved string, so the stored value equals it only
                                // when this same button started the current sound.
                                mediaPlayer.stop();
                                mediaPlayer.reset();

                                // Pressing the playing sound again only stops it
                                if (nameActive != accentRemoved) {
                                    speakerActive = imgBtn;
                                    nameActive = accentRemoved;

                                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                }
                            }
                            afd.close();
                        } catch (IOException e) {
                            // An IOException from openFd, setDataSource or prepare lands here, so
                            // the player may be left reset but not started.
                            e.printStackTrace();
                        }
                    }
                });
            } else if ("call".equals(mode)) {
                // Sends DTMF1, DTMF2 and DTMF3 in that order as INFO-type DTMF. It pauses 200 ms
                // before each digit and after the last, so one click sleeps about 800 ms on the
                // main thread, which runs click handlers.
                sounds[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.button_animation);
                        v.startAnimation(hyperspaceJumpAnimation);
                        Log.d("Button 1 ", String.valueOf(DTMF1));
                        Log.d("Button 2 ", String.valueOf(DTMF2));
                        Log.d("Button 3", String.valueOf(DTMF3));

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // DataStore.call is read when the button is clicked, not when the listener
                        // is built, so it must be set by then.
                        DataStore.call.sendDTMF(String.valueOf(DTMF1), Call.DTMFType.INFO);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DataStore.call.sendDTMF(String.valueOf(DTMF2), Call.DTMFType.INFO);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        DataStore.call.sendDTMF(String.valueOf(DTMF3), Call.DTMFType.INFO);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }

        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is null when mode was not audio. After release it cannot be used again, which
        // fits because the fragment is being destroyed.
        if (mediaPlayer != null) mediaPlayer.release();
    }

}

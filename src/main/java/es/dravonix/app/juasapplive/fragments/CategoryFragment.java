/*
 * Builds a sound board inside a fragment. A fixed table of 20 sounds in 4 categories is filled
 * from resources, turned into image buttons with labels, and laid out in the layout's
 * scroll_layout container. All views are created once in onCreateView. Switching between the
 * category screen and a category's sounds only changes visibility, and a back button returns to
 * the categories. The mode argument decides what a sound tap does: "audio" plays a bundled WAV
 * asset through one MediaPlayer shared by all buttons, and "call" sends three DTMF digits over the
 * call held in DataStore. The static fields that track the last started sound are shared by every
 * instance.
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
import android.widget.TextView;

import com.norvanix.fpwcsapi.session.Call;

import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.entity.Category;
import es.dravonix.app.juasapplive.entity.Sound;
import es.dravonix.app.juasapplive.util.DataStore;

import java.io.IOException;
import java.text.Normalizer;

public class CategoryFragment extends Fragment {

    Context context;
    Activity activity;
    /**
     * The 20 sounds, in the same index order as sounds and soundsName, so index i ties a Sound to
     * its button and its label.
     */
    Sound[] s;
    /**
     * The 4 categories, in the same index order as categories and catName.
     */
    Category[] c;
    ProgressDialog loading;
    /**
     * Created lazily in onCreateView only in "audio" mode, so it stays null in any other mode.
     */
    MediaPlayer player;
    /**
     * Receives one vertical column per item: first the back column, then 4 category columns, then
     * 20 sound columns.
     */
    LinearLayout scroll;
    ImageButton[] sounds;
    ImageButton[] categories;
    ImageButton backButton;
    TextView backText;
    TextView[] soundsName;
    TextView[] catName;
    LinearLayout indv;
    /**
     * Static, so every instance of this fragment sees the button whose sound was started last.
     */
    static ImageButton speakerActive;
    /**
     * Static and compared with != in the audio handler. Only the string object captured by the
     * same listener matches, so it identifies the last button started rather than the text of its
     * name.
     */
    static String nameActive = "";
    /**
     * Each instance reads its own from the arguments in onCreateView, which attaches the
     * listeners for it.
     */
    String mode;

    /**
     * The mode is stored in the fragment's arguments, so it is tied to this particular instance
     * and kept when the system recreates it.
     */
    public static CategoryFragment newInstance(String mod) {

        CategoryFragment myFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putString("mode", mod);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Fills the given array in place and returns it. It needs at least 20 non-null Sound objects,
     * because indices 0 to 19 are written directly, and the fragment must be attached for
     * getResources to work. The sounds are laid out in four blocks of five, one block per
     * category.
     */
    public Sound[] setSounds(Sound[] s) {

        s[0].name = getResources().getString(R.string.pedo);
        s[1].name = getResources().getString(R.string.eructo);
        s[2].name = getResources().getString(R.string.risas);
        s[3].name = getResources().getString(R.string.vajilla);
        s[4].name = getResources().getString(R.string.ovacion);
        s[5].name = getResources().getString(R.string.pistola);
        s[6].name = getResources().getString(R.string.metralleta);
        s[7].name = getResources().getString(R.string.rifle);
        s[8].name = getResources().getString(R.string.granada);
        s[9].name = getResources().getString(R.string.laser);
        s[10].name = getResources().getString(R.string.explosion);
        s[11].name = getResources().getString(R.string.bomberos);
        s[12].name = getResources().getString(R.string.policia);
        s[13].name = getResources().getString(R.string.helicoptero);
        s[14].name = getResources().getString(R.string.grito);
        s[15].name = getResources().getString(R.string.lobo);
        s[16].name = getResources().getString(R.string.leon);
        s[17].name = getResources().getString(R.string.oso);
        s[18].name = getResources().getString(R.string.mono);
        s[19].name = getResources().getString(R.string.perro);


        // Each drawable becomes the image of the sound's button in createSoundsButtons.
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

        // These strings come from the same resource ids as the names in setCategories, so the
        // category click handler can match them with equals.
        s[0].category = getResources().getString(R.string.humor);
        s[1].category = getResources().getString(R.string.humor);
        s[2].category = getResources().getString(R.string.humor);
        s[3].category = getResources().getString(R.string.humor);
        s[4].category = getResources().getString(R.string.humor);
        s[5].category = getResources().getString(R.string.armas);
        s[6].category = getResources().getString(R.string.armas);
        s[7].category = getResources().getString(R.string.armas);
        s[8].category = getResources().getString(R.string.armas);
        s[9].category = getResources().getString(R.string.armas);
        s[10].category = getResources().getString(R.string.emergencias);
        s[11].category = getResources().getString(R.string.emergencias);
        s[12].category = getResources().getString(R.string.emergencias);
        s[13].category = getResources().getString(R.string.emergencias);
        s[14].category = getResources().getString(R.string.emergencias);
        s[15].category = getResources().getString(R.string.animales);
        s[16].category = getResources().getString(R.string.animales);
        s[17].category = getResources().getString(R.string.animales);
        s[18].category = getResources().getString(R.string.animales);
        s[19].category = getResources().getString(R.string.animales);

        // DTMF1 equals the index of the sound's category in c: 0 to 3, with five sounds in each.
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

        // DTMF2 is 0 for every sound.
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

        // DTMF3 is the sound's position inside its block of five, 0 to 4. For example, s[7] gets
        // the digits 1, 0, 2, and a tap in call mode sends "1", then "0", then "2".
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

        //SET FILE NAMES
        s[0].file = "pedo";
        // Each base name becomes the asset path sounds/<name>.wav in onCreateView, after accents
        // are stripped and the name is lowercased, so it must match a WAV file under
        // assets/sounds.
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
     * Fills the given array in place. It needs at least 4 non-null Category objects. Each picture
     * reuses the drawable of one sound in that category's block.
     */
    public Category[] setCategories(Category[] c) {

        c[0].name = getResources().getString(R.string.humor);
        c[1].name = getResources().getString(R.string.armas);
        c[2].name = getResources().getString(R.string.emergencias);
        c[3].name = getResources().getString(R.string.animales);

        c[0].pic = R.drawable.pedo;
        c[1].pic = R.drawable.pistola;
        c[2].pic = R.drawable.bomberos;
        c[3].pic = R.drawable.perro;

        return c;
    }

    /**
     * Returns a new array with s.length buttons, one for each Sound at the same index. All of them
     * start GONE, so only the category screen is visible at first.
     */
    public ImageButton[] createSoundsButtons(ImageButton[] sounds, Sound[] s) {

        ImageButton temp[] = new ImageButton[s.length];

        for (int i = 0; i < s.length; i++) {

            temp[i] = new ImageButton(context);
            temp[i].setImageResource(s[i].pic);
            temp[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            temp[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            temp[i].setAdjustViewBounds(true);
            temp[i].setBackgroundColor(Color.TRANSPARENT);
            // The params set just above are read back so their margins can be changed and then
            // applied again.
            LinearLayout.LayoutParams params_temp = (LinearLayout.LayoutParams) temp[i].getLayoutParams();
            params_temp.setMargins(0, 0, 0, 0);
            // setPadding takes raw pixels, so this offset does not scale with screen density.
            temp[i].setPadding(9, 9, 0, 0);
            temp[i].setLayoutParams(params_temp);
            temp[i].setVisibility(View.GONE);
        }
        return temp;
    }

    /**
     * Writes into the given array rather than a new one, so that array must be at least c.length
     * long. These buttons keep the default VISIBLE state because the categories form the first
     * screen.
     */
    public ImageButton[] createCategoriesButtons(ImageButton[] categories, Category[] c) {

        for (int i = 0; i < c.length; i++) {

            categories[i] = new ImageButton(context);
            categories[i].setImageResource(c[i].pic);
            categories[i].setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            categories[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            categories[i].setAdjustViewBounds(true);
            categories[i].setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams params_temp = (LinearLayout.LayoutParams) categories[i].getLayoutParams();
            params_temp.setMargins(0, 0, 0, 0);
            categories[i].setPadding(9, 9, 0, 0);
            categories[i].setLayoutParams(params_temp);
        }
        return categories;
    }

    /**
     * Each label is as wide as 19% of the display width, so it lines up with the row height used
     * in onCreateView. Labels start hidden, matching their buttons.
     */
    public TextView[] getSoundsName(Sound[] s) {

        final TextView txtFixed[] = new TextView[s.length];

        Display device = activity.getWindowManager().getDefaultDisplay();

        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize is available from API 13
            Point size = new Point();
            device.getSize(size);
            width = size.x;

        } else {

            // Older releases only provide getWidth.
            width = device.getWidth();
        }

        // The cast truncates: a 1080 px wide display gives 205.2, so 205 px.
        int item_height_px = (int) (width * 0.19);

        for (int i = 0; i < s.length; i++) {

            txtFixed[i] = new TextView(context);
            txtFixed[i].setText(s[i].name);
            txtFixed[i].setWidth(item_height_px);
            txtFixed[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            // setTextSize(float) uses scaled pixels (sp), so the text follows the user's font size
            // setting.
            txtFixed[i].setTextSize(11);
            txtFixed[i].setVisibility(View.GONE);
        }
        return txtFixed;
    }

    /**
     * Same sizing as getSoundsName, but the labels are VISIBLE because the category screen is
     * shown first.
     */
    public TextView[] getCategoryName(Category[] c) {

        final TextView txtFixed[] = new TextView[c.length];

        Display device = activity.getWindowManager().getDefaultDisplay();

        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize is available from API 13
            Point size = new Point();
            device.getSize(size);
            width = size.x;

        } else {

            width = device.getWidth();
        }

        int item_height_px = (int) (width * 0.19);

        for (int i = 0; i < c.length; i++) {

            txtFixed[i] = new TextView(context);
            txtFixed[i].setText(c[i].name);
            txtFixed[i].setWidth(item_height_px);
            txtFixed[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            txtFixed[i].setTextSize(11);
            txtFixed[i].setVisibility(View.VISIBLE);
        }
        return txtFixed;
    }

    /**
     * Returns a new, hidden button with the volver_new image. It is shown only after a category
     * has been tapped.
     */
    public ImageButton createBackButton(ImageButton backButton) {

        Display device = activity.getWindowManager().getDefaultDisplay();

        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize is available from API 13
            Point size = new Point();
            device.getSize(size);
            width = size.x;

        } else {

            width = device.getWidth();
        }

        int item_height_px = (int) (width * 0.19);

        final ImageButton temp = new ImageButton(context);
        temp.setImageResource(R.drawable.volver_new);
        temp.setScaleType(ImageView.ScaleType.CENTER_CROP);
        temp.setAdjustViewBounds(true);
        temp.setBackgroundColor(Color.TRANSPARENT);
        temp.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params_temp = (LinearLayout.LayoutParams) temp.getLayoutParams();
        params_temp.setMargins(0, 0, 0, 0);
        temp.setPadding(9, 9, 0, 0);
        temp.setLayoutParams(params_temp);
        temp.setVisibility(View.GONE);

        return temp;
    }

    /**
     * Returns a new, hidden label with the literal text "Volver", sized like the other labels.
     */
    public TextView getBackName(TextView backText) {

        Display device = activity.getWindowManager().getDefaultDisplay();

        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize is available from API 13
            Point size = new Point();
            device.getSize(size);
            width = size.x;

        } else {

            width = device.getWidth();
        }

        int item_height_px = (int) (width * 0.19);

        final TextView volver = new TextView(context);
        volver.setText("Volver");
        volver.setWidth(item_height_px);
        volver.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        volver.setTextSize(11);
        volver.setVisibility(View.GONE);

        return volver;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sounds_slider, container, false);

        // context and activity both refer to the host activity, which is only available once the
        // fragment is attached.
        context = getActivity();
        activity = getActivity();
        // getArguments returns null unless the fragment was built with newInstance, and this line
        // would then throw.
        mode = getArguments().getString("mode");

        scroll = (LinearLayout) v.findViewById(R.id.scroll_layout);
        loading = new ProgressDialog(context);
        loading.setCancelable(false);
        loading.setMessage(context.getResources().getString(R.string.downloading));

        String country = DataStore.country;
        // DataStore.country must be non-null here, because toLowerCase is called on it.
        country = country.toLowerCase();

        // The sizes 20 and 4 must match the highest indices that setSounds and setCategories
        // write. Every element is created first, because those methods assign fields on each one.
        s = new Sound[20];
        c = new Category[4];
        for (int i = 0; i < 4; i++)
            c[i] = new Category();
        for (int i = 0; i < 20; i++)
            s[i] = new Sound();

        // Must run before the buttons and labels are built, because those read each item's pic and
        // name.
        s = setSounds(s);
        c = setCategories(c);

        Display device = activity.getWindowManager().getDefaultDisplay();

        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Display.getSize is available from API 13
            Point size = new Point();
            device.getSize(size);
            width = size.x;

        } else {

            width = device.getWidth();
        }

        // Height of every image row and label row. For example, 205 px on a 1080 px wide display.
        int item_height_px = (int) (width * 0.19);

        // The sounds array allocated here is replaced by the new array from createSoundsButtons,
        // while categories is filled in place.
        sounds = new ImageButton[s.length];
        categories = new ImageButton[c.length];
        sounds = createSoundsButtons(sounds, s);
        categories = createCategoriesButtons(categories, c);
        catName = getCategoryName(c);
        soundsName = getSoundsName(s);

        // Clears whatever the inflated layout put in the container, so it ends up holding only the
        // columns added below.
        scroll.removeAllViews();

        backButton = new ImageButton(context);
        backText = new TextView(context);
        // The placeholder objects created just above are replaced by the fully configured ones
        // that these methods return.
        backText = getBackName(backText);
        backButton = createBackButton(backButton);

        // The back column: a vertical layout with an image row and a label row, each
        // item_height_px high. The label row gets a 7 px left margin. It is added first, so it
        // sits before the category columns.
        LinearLayout indv_ = new LinearLayout(context);
        LinearLayout.LayoutParams param_ = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        indv_.setLayoutParams(param_);
        indv_.setOrientation(LinearLayout.VERTICAL);

        LinearLayout sound_ = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams_ = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                item_height_px);
        sound_.setLayoutParams(layoutParams_);

        LinearLayout bottom_ = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams_2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                item_height_px);
        layoutParams_2.setMargins(7, 0, 0, 0);
        bottom_.setLayoutParams(layoutParams_2);

        LinearLayout ll3_ = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams_3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                item_height_px);
        ll3_.setLayoutParams(layoutParams_3);

        bottom_.setOrientation(LinearLayout.HORIZONTAL);
        ll3_.addView(backText);
        sound_.addView(backButton);
        bottom_.addView(ll3_);

        indv_.addView(sound_);
        indv_.addView(bottom_);
        scroll.addView(indv_);

        // One column per category, built the same way as the back column, with catName[i] under
        // categories[i].
        for (int i = 0; i < categories.length; i++) {
            LinearLayout indv = new LinearLayout(context);
            LinearLayout sound = new LinearLayout(context);
            LinearLayout bottom = new LinearLayout(context);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            indv.setLayoutParams(param);
            LinearLayout.LayoutParams layoutParams_1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    item_height_px);
            sound.setLayoutParams(layoutParams_1);
            LinearLayout.LayoutParams layoutParams_4 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    item_height_px);
            bottom.setLayoutParams(layoutParams_4);
            LinearLayout ll3 = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams_5 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    item_height_px);
            ll3.setLayoutParams(layoutParams_5);
            bottom.setOrientation(LinearLayout.HORIZONTAL);
            indv.setOrientation(LinearLayout.VERTICAL);
            ll3.addView(catName[i]);
            sound.addView(categories[i]);
            bottom.addView(ll3);
            indv.addView(sound);
            indv.addView(bottom);
            scroll.addView(indv);
        }

        // One column per sound, with soundsName[i] under sounds[i]. These columns start
        // empty-looking, because both child views are GONE until a category is tapped.
        for (int i = 0; i < sounds.length; i++) {
            LinearLayout indv = new LinearLayout(context);
            LinearLayout sound = new LinearLayout(context);
            LinearLayout bottom = new LinearLayout(context);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            indv.setLayoutParams(param);
            LinearLayout.LayoutParams layoutParams_1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    item_height_px);
            sound.setLayoutParams(layoutParams_1);
            LinearLayout.LayoutParams layoutParams_4 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    item_height_px);
            bottom.setLayoutParams(layoutParams_4);
            LinearLayout ll3 = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams_5 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    item_height_px);
            ll3.setLayoutParams(layoutParams_5);
            bottom.setOrientation(LinearLayout.HORIZONTAL);
            indv.setWeightSum(200f);
            indv.setOrientation(LinearLayout.VERTICAL);
            ll3.addView(soundsName[i]);
            sound.addView(sounds[i]);
            bottom.addView(ll3);
            indv.addView(sound);
            indv.addView(bottom);
            scroll.addView(indv);
        }

        // The category name is copied into a final local so each anonymous listener keeps the name
        // of its own category.
        for (int i = 0; i < categories.length; i++) {
            final String category = c[i].name;
            categories[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backButton.setVisibility(View.VISIBLE);
                    backText.setVisibility(View.VISIBLE);

                    // This loop relies on catName and categories having the same length.
                    for (int i = 0; i < categories.length; i++) {
                        categories[i].setVisibility(View.GONE);
                        catName[i].setVisibility(View.GONE);
                    }

                    // show the sounds of the selected category
                    for (int i = 0; i < sounds.length; i++) {

                        // Because the comparison uses equals, tapping c[1] shows exactly s[5] to
                        // s[9], the five sounds given the same category string in setSounds.
                        if (s[i].category.equals(category)) {

                            sounds[i].setVisibility(View.VISIBLE);
                            soundsName[i].setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        // Hides every sound, whichever category was open, and shows all categories again, which
        // restores the starting screen.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                backButton.setVisibility(View.GONE);
                backText.setVisibility(View.GONE);
                for (int i = 0; i < sounds.length; i++) {
                    sounds[i].setVisibility(View.GONE);
                    soundsName[i].setVisibility(View.GONE);
                }
                for (int i = 0; i < categories.length; i++) {
                    categories[i].setVisibility(View.VISIBLE);
                    catName[i].setVisibility(View.VISIBLE);
                }
            }
        });

        //Listeners Button
        for (int i = 0; i < sounds.length; i++) {
            // Copied into final locals so each call-mode listener sends the digits of its own
            // sound.
            final int DTMF1 = s[i].DTMF1;
            final int DTMF2 = s[i].DTMF2;
            final int DTMF3 = s[i].DTMF3;

            // The mode decides which listener is attached. For any value other than "audio" or
            // "call", the sound buttons get no listener.
            if ("audio".equals(mode)) {

                // The player is made on the first pass and released in onDestroy. All sound
                // buttons share it.
                if (player == null) player = new MediaPlayer();
                String cadena = s[i].file;
                String normalizeChain = Normalizer.normalize(cadena, Normalizer.Form.NFKD);
                // NFKD splits an accented letter into its base letter and a combining mark, and
                // the regex then removes the marks. For example, "helicoptero" needs no change and
                // becomes the path sounds/helicoptero.wav.
                final String finalChain = normalizeChain.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").trim();
                final String path = "sounds/" + finalChain.toLowerCase() + ".wav";

                sounds[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {

                            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.button_animation);
                            v.startAnimation(hyperspaceJumpAnimation);

                            ImageButton imgBtn = (ImageButton) v;
                            // openFd needs the asset stored uncompressed. Any IOException is only
                            // printed, so the tap then shows the animation and plays nothing. The
                            // player keeps its own copy of the descriptor, so it is closed at the end.
                            final AssetFileDescriptor assetFile = context.getAssets().openFd(path);

                            // When nothing is playing, the player is stopped and reset before the
                            // new data source is set, because setDataSource needs an idle player.
                            if (!player.isPlaying()) {
                                Log.d("Button", "Press audio button 1");
                                player.stop();
                                player.reset();
                                speakerActive = imgBtn;
                                nameActive = finalChain;
                                player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                                player.prepare();
                                player.start();
                            } else {

                                // When a sound is playing, the player is always stopped first.
                                // Tapping the same button again leaves it stopped, which toggles
                                // the sound off. Tapping a different button starts that sound
                                // instead. After a sound ends on its own, isPlaying is false, so
                                // tapping the same button plays it again.
                                player.stop();
                                player.reset();

                                if (nameActive != finalChain) {

                                    speakerActive = imgBtn;
                                    nameActive = finalChain;
                                    player.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(), assetFile.getLength());
                                    player.prepare();
                                    player.start();
                                }
                            }
                            assetFile.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if ("call".equals(mode)) {

                // Sends the sound's three digits in order, DTMF1, DTMF2 and DTMF3. DataStore.call
                // must hold a call object before any tap in this mode.
                sounds[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("Button 1 ", String.valueOf(DTMF1));
                        Log.d("Button 2 ", String.valueOf(DTMF2));
                        Log.d("Button 3", String.valueOf(DTMF3));

                        try {
                            // Waits 200 ms before each digit and after the last one, so one tap
                            // takes at least 800 ms. The wait runs on the thread that delivers the
                            // click.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The int is turned into its one-character string, for example 1 becomes
                        // "1".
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
        // The player exists only if the fragment was in "audio" mode. It is released once, when
        // the fragment is destroyed, which frees the resources held by the MediaPlayer shared by
        // all sound buttons.
        if (player != null) player.release();
    }
}

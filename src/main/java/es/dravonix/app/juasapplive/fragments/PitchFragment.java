/*
 * Builds a fixed list of nine voice presets, each with a name string, a drawable and a pitch
 * factor, and shows them in a ListView through MyPitchAdapter, which also receives the activity's
 * credit label. The list is built in code on every onCreateView, and nothing is fetched.
 */
package es.dravonix.app.juasapplive.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.entity.Pitch;
import es.dravonix.app.juasapplive.pageradapter.MyPitchAdapter;

import java.util.ArrayList;
import java.util.List;

public class PitchFragment extends Fragment {

    Activity activity;
    ListView list;
    Context context;
    List<Pitch> listpitch;
    MyPitchAdapter adapter;
    TextView creditText;

    /**
     * The arguments keep the id of the credit view, so a fragment the system recreates finds the
     * view of its own activity.
     */
    public static PitchFragment newInstance(TextView credit) {
        PitchFragment myFragment = new PitchFragment();
        Bundle args = new Bundle();
        args.putInt("credit", credit != null ? credit.getId() : View.NO_ID);
        myFragment.setArguments(args);
        return myFragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.mypitchs_screen, container, false);
        list = (ListView)v.findViewById(R.id.myPitchs);
        context = getActivity();
        activity=getActivity();
        // Looked up through the activity because the label sits in the activity's layout, not in
        // v.
        creditText = (TextView) activity.findViewById(getArguments().getInt("credit"));

        // A fresh list on every view creation, so a recreated view never carries old entries over.
        listpitch = new ArrayList<>();
        // Nine presets. Index i in the name, pic and pitch blocks below must describe the same
        // voice, so a new voice needs a larger array and an entry at the same index in all three
        // blocks.
        Pitch[] p = new Pitch[9];
        for (int i=0; i<9; i++)
            p[i] = new Pitch();

        p[0].name = getResources().getString(R.string.voz_pitufo);
        p[1].name = getResources().getString(R.string.voz_ardilla);
        p[2].name = getResources().getString(R.string.voz_helio);
        p[3].name = getResources().getString(R.string.voz_aguda);
        p[4].name = getResources().getString(R.string.voz_normal);
        p[5].name = getResources().getString(R.string.voz_grave);
        p[6].name = getResources().getString(R.string.voz_robot);
        p[7].name = getResources().getString(R.string.voz_demonio);
        p[8].name = getResources().getString(R.string.voz_monsturo);

        p[0].pic = R.drawable.voz_de_pitufo;
        p[1].pic = R.drawable.voz_de_ardilla;
        p[2].pic = R.drawable.voz_de_helio;
        p[3].pic = R.drawable.voz_aguda;
        p[4].pic = R.drawable.voz_normal;
        p[5].pic = R.drawable.voz_grave;
        p[6].pic = R.drawable.voz_de_robot;
        p[7].pic = R.drawable.voz_de_demonio;
        p[8].pic = R.drawable.voz_de_monstruo;

        // The factors fall from 1.9 at index 0 to 0.7 at index 8, with 1 for the normal voice at
        // index 4, so the list is ordered by falling factor.
        p[0].pitch = 1.9;
        p[1].pitch = 1.75;
        p[2].pitch = 1.6;
        p[3].pitch = 1.45;
        p[4].pitch = 1;
        p[5].pitch = 0.85;
        p[6].pitch = 0.8;
        p[7].pitch = 0.75;
        p[8].pitch = 0.7;


        // Copies the presets in array order, which is the order the adapter receives.
        for (int i=0; i<p.length; i++)
            listpitch.add(p[i]);

        // creditText is the activity's view named in the arguments, or null if newInstance had
        // none.
        adapter = new MyPitchAdapter(context,listpitch, activity, list, creditText);
        list.setAdapter(adapter);

        return v;

    }

}

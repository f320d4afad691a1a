/*
 * Builds the settings page of a pager, with three rows that open the help, recommend and terms
 * screens. When the page becomes visible it refreshes a credit label that belongs to the activity,
 * if that label was found, and sends a screen view to Google Analytics. onCreateView has to run
 * before the refresh, because it sets context, activity and the label that setUserVisibleHint and
 * RefreshCreditTask read. RefreshCreditTask first shows the value cached in DataStore.lastCredit,
 * then replaces it with the value fetched from the server and caches that.
 */
package es.dravonix.app.juasapplive.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.dravonix.app.juasapplive.HelpAndSugestionsActivity;
import es.dravonix.app.juasapplive.JuasappLiveApplication;
import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.RecommendActivity;
import es.dravonix.app.juasapplive.TermsAndConditionsActivity;
import es.dravonix.app.juasapplive.dao.CreditDao;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

public class ConfigFragment extends Fragment{

    /**
     * activity and context both hold the host activity set in onCreateView, and both stay null
     * before it; the analytics call and the credit task read them.
     */
    Activity activity;
    TextView headerTitle;
    Context context;
    TextView textTerms, textHelp, textShare;
    LinearLayout helpButton, shareButton, termsButton;
    private LoginButton fbLoginButton;
    /**
     * The activity's credit label, found by the id in the arguments; it is null before
     * onCreateView or when no label was found, and the credit refresh is skipped then.
     */
    TextView creditText;

    /**
     * The arguments keep the id of the credit view, and onCreateView finds that view in the
     * activity, so a fragment the system recreates updates the credit of its own activity.
     */
    public static ConfigFragment newInstance(TextView credit) {
        ConfigFragment myFragment = new ConfigFragment();
        Bundle args = new Bundle();
        args.putInt("credit", credit != null ? credit.getId() : View.NO_ID);
        myFragment.setArguments(args);
        return myFragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        activity = getActivity();
        // The label lives in the activity's layout, not in v, so it is looked up through the
        // activity.
        creditText = (TextView) activity.findViewById(getArguments().getInt("credit"));
        FacebookSdk.sdkInitialize(context);
        View v = inflater.inflate(R.layout.config_screen, container, false);

        // One Typeface loaded from the assets is shared by the three labels below, so the font
        // file is read once per view creation.
        Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/Lato-Regular.ttf");

        textHelp = (TextView)v.findViewById(R.id.textHelp);
        textHelp.setTypeface(tf);

        helpButton = (LinearLayout)v.findViewById(R.id.buttonSupport);
        helpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), HelpAndSugestionsActivity.class);
                startActivity(i);

            }
        });

        textShare = (TextView)v.findViewById(R.id.textShare);
        textShare.setTypeface(tf);

        shareButton = (LinearLayout)v.findViewById(R.id.buttonRecommend);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the screen through the activity stored at view creation, while the help
                // and terms rows start theirs through the fragment.
                Intent mainIntent = new Intent().setClass(context, RecommendActivity.class);
                context.startActivity(mainIntent);

            }
        });

        textTerms = (TextView)v.findViewById(R.id.textTerms);
        textTerms.setTypeface(tf);

        termsButton = (LinearLayout)v.findViewById(R.id.buttonTerms);
        termsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), TermsAndConditionsActivity.class);
                startActivity(i);

            }
        });

        return v;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Work runs only when the page becomes visible. creditText is set in onCreateView with
        // context, so the credit refresh is skipped while it is null: before the view is created
        // (MainActivity refreshes the credit itself on resume) or when newInstance had no view.
        if (isVisibleToUser) {
            //REFRESH CREDIT
            if (creditText != null){
                new RefreshCreditTask().execute();
            }
            //Google Analytics
            try {
                // A failed cast, or activity still null because the view was not created yet,
                // throws into the catch below, so the page still works without the hit.
                Tracker t = ((JuasappLiveApplication) activity.getApplication()).getDefaultTracker();
                t.setScreenName("Configuracion");
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the cached credit at once, fetches the current one off the UI thread, then shows and
     * caches it; the value travels in the credit field, and the String[] result is always null and
     * never read.
     */
    class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {
        /**
         * -99 means no value was fetched; it stays so when the network is unavailable, and
         * onPostExecute then keeps the cached text.
         */
        int credit = -99;
        boolean success = false;


        public RefreshCreditTask() {

        }

        protected void onPreExecute() {
            try {
                //Display stored value of credit
                int creditCount = DataStore.lastCredit;
                String creditFormat="";
                // Exactly 1 picks the singular format; any other count, 0 or 5 for example, picks
                // the plural one, and String.format fills the chosen format with the count.
                if (creditCount == 1) {
                    creditFormat =
                            context.getResources().getString(R.string.credit);
                } else {
                    creditFormat =
                            context.getResources().getString(R.string.credits);

                }
                String creditMessage = String.format(creditFormat, creditCount);
                creditText.setText(creditMessage);
            }catch (Exception e){}
        }

        protected String[] doInBackground(Void... params) {
            // Without network no request is made, so credit stays -99 and only the preview is
            // shown.
            if (Utils.isNetworkAvailable(context)){

                credit = CreditDao.getUserCredit(Utils.getDID(context), context);

                Log.v("ExamplesFragment", "RefreshCredit returns: " + credit);
            }
            return null;
        }


        protected void onPostExecute(String[] result) {
            if (credit != -99) {
                //UPDATE CREDIT
                String creditFormat;
                if (credit == 1) {
                    creditFormat =
                            context.getResources().getString(R.string.credit);
                } else {
                    creditFormat =
                            context.getResources().getString(R.string.credits);

                }
                String creditMessage = String.format(creditFormat, credit);
                creditText.setText(creditMessage);
                // Caching the fetched value makes it the preview for the next refresh on any page
                // that reads DataStore.lastCredit.
                DataStore.lastCredit = credit;
           }
        }
    }
}

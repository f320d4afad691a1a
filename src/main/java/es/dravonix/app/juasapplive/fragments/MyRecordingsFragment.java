/*
 * Shows the user's recordings in a list that loads when the page becomes visible and reloads on a
 * swipe down, and it refreshes the activity's credit label on each visit. setUserVisibleHint
 * chooses how to load. GetMyRecordingsTask fetches the list on a background thread into the
 * listrecordings field, then either refills the existing adapter or builds a new
 * MyRecordingAdapter, and it shows a message view when the fetch returns null. Audio played
 * through the adapter is stopped before each reload, when the page is hidden, and when a finishing
 * activity destroys the fragment. RefreshCreditTask shows the cached DataStore.lastCredit first
 * and then the fetched value.
 */
package es.dravonix.app.juasapplive.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.dravonix.app.juasapplive.JuasappLiveApplication;
import es.dravonix.app.juasapplive.R;
import es.dravonix.app.juasapplive.dao.CreditDao;
import es.dravonix.app.juasapplive.dao.GetMyRecordingsDao;
import es.dravonix.app.juasapplive.entity.Recording;
import es.dravonix.app.juasapplive.pageradapter.MyRecordingAdapter;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

import java.util.List;

public class MyRecordingsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener  {

    /**
     * activity and context hold the host activity from onCreateView; setUserVisibleHint treats
     * activity == null as a sign that the view has not been created yet.
     */
    Activity activity;
    ListView list;
    ProgressBar progressBar;
    TextView headerTitle, textos;
    ImageButton generatorButton;
    Context context;
    SwipeRefreshLayout swipeLayout;
    MyRecordingAdapter adapter;
    TextView creditText;
    /**
     * Latest fetch result, written from the background thread. It is null before the first load
     * and again after any fetch that returns null, so the next visit takes the first-load path
     * again.
     */
    List<Recording> listrecordings;
    /**
     * True when the page was shown while activity was still null, so onCreateView replays the
     * visible call.
     */
    boolean shownBeforeView;


    /**
     * The arguments keep the id of the credit view, so a fragment the system recreates finds the
     * view of its own activity.
     */
    public static MyRecordingsFragment newInstance(TextView credit) {
        MyRecordingsFragment myFragment = new MyRecordingsFragment();
        Bundle args = new Bundle();
        args.putInt("credit", credit != null ? credit.getId() : View.NO_ID);
        myFragment.setArguments(args);
        return myFragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.myrecordings_screen, container, false);
        list = (ListView) v.findViewById(R.id.myRecordings);
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        context = getActivity();
        textos = (TextView)v.findViewById(R.id.textograbacion);
        activity=getActivity();
        // The label belongs to the activity's layout, so it is looked up through the activity and
        // not through v.
        creditText = (TextView) activity.findViewById(getArguments().getInt("credit"));
        // This must come after list, progressBar, textos, activity and creditText are set, because
        // the replayed call starts the load and the credit refresh that use them; activity is now
        // set, so shownBeforeView turns false and the load runs.
        if (shownBeforeView) setUserVisibleHint(true);

        // Set after the replay, so that load sees swipeLayout as null and uses progressBar; its
        // onPostExecute leaves swipeLayout alone because update is false.
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        return v;

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager may show this page before its view exists: onCreateView calls this again once
        // progressBar is there but swipeLayout not yet, and that first load shows progressBar
        // (update=false) and builds a new adapter. Any other first visible time (no list yet)
        // loads with the swipe spinner. Later visits reload only once the view exists. Becoming
        // hidden stops the adapter's audio.
        shownBeforeView = isVisibleToUser && activity == null;
        if (isVisibleToUser && !shownBeforeView) {
            //Display more animation if is the first time
            if (listrecordings == null){
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                    new GetMyRecordingsTask(true).execute();
                }else
                    new GetMyRecordingsTask(false).execute();
            }else{
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(true);
                    new GetMyRecordingsTask(true).execute();
                }
            }

            //REFRESH CREDIT
            if (creditText != null){
                new RefreshCreditTask().execute();
            }
            //Google Analytics
            try {
                // A failed cast, or a failure in the tracker, is printed and the page stays usable
                // without the hit.
                Tracker t = ((JuasappLiveApplication) activity.getApplication()).getDefaultTracker();
                t.setScreenName("Mis Bromas");
                t.send(new HitBuilders.ScreenViewBuilder().build());
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            //Swipe to another fragment
            if (adapter != null)
                adapter.stopAudio();
        }
    }

    @Override
    public void onRefresh() {
        // The layout shows its own spinner for the gesture; update=true makes onPostExecute turn
        // that spinner off and refill the adapter in place.
        new GetMyRecordingsTask(true).execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //When activity is destroyed (or is finishing)
        if (getActivity().isFinishing()) {
            if (adapter != null)
                adapter.stopAudio();
        }
    }

// AsyncTask Get Jokes

    class GetMyRecordingsTask extends AsyncTask<Void, Void, String[]> {

        /**
         * True for loads that use the swipe spinner and false for the progressBar load; together
         * with an existing adapter it also chooses between an in-place refill and a new adapter.
         */
        boolean update;

        public GetMyRecordingsTask(boolean swipe) {
            update = swipe;
        }

        protected void onPreExecute() {
            if (!update)
                progressBar.setVisibility(View.VISIBLE);
            // Playback is stopped before the adapter's items are cleared and refilled.
            if (adapter!=null)
                adapter.stopAudio();
        }
        protected String[] doInBackground(Void... params) {

            // Runs off the UI thread and overwrites the shared field directly; a null result means
            // the fetch failed, and onPostExecute handles that case.
            listrecordings = GetMyRecordingsDao.getRecordingsList(context);

            return null;
        }
        protected void onPostExecute(String[] result) {
            //Check if everything went ok


            if (listrecordings != null) {

                textos.setVisibility(View.INVISIBLE);
                    // An in-place refill needs both a swipe load and an existing adapter; a swipe
                    // load with no adapter yet, as on a first visit after the view exists, still
                    // builds a new adapter.
                    if (update && adapter != null) {
                        //Swipe to refresh adapter data
                        adapter.clear();
                        adapter.addAll(listrecordings);
                        adapter.notifyDataSetChanged();
                    }else {
                        //First load
                        adapter = new MyRecordingAdapter(context, listrecordings, activity, list);
                        list.setAdapter(adapter);
                    }
            } else {
                // On failure the old adapter, if any, keeps its items while the message shows.
                textos.setVisibility(View.VISIBLE);
                if (DataStore.DBG) Log.d("juasapplive", "GetMyRecordingsTask.onPostExecute(): List Jokes null");
            }

            // progressBar is hidden on every outcome, but the swipe spinner is turned off only for
            // update loads, the ones that turned it on.
            progressBar.setVisibility(View.GONE);
            if (update)
                swipeLayout.setRefreshing(false);

        }
    }

    /**
     * Shows the cached credit, fetches the current one in the background, then shows and caches
     * it; -99 in credit means nothing was fetched, and the String[] result is always null.
     */
    class RefreshCreditTask extends AsyncTask<Void, Void, String[]> {
        int credit = -99;
        boolean success = false;


        public RefreshCreditTask() {

        }

        protected void onPreExecute() {
            //Display stored value of credit
            try {
                int creditCount = DataStore.lastCredit;
                String creditFormat = "";
                // A count of exactly 1 picks the singular format; 0, 2 or any other count picks
                // the plural one.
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
            // Without network credit stays -99, so onPostExecute leaves the preview in place.
            if (Utils.isNetworkAvailable(context)){

                credit = CreditDao.getUserCredit(Utils.getDID(context), context);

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
                // The fetched value becomes the preview for the next refresh on any page that
                // reads DataStore.lastCredit.
                DataStore.lastCredit = credit;
            }
        }
    }
}

package es.dravonix.app.juasapplive.pageradapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.TextView;

import es.dravonix.app.juasapplive.fragments.ConfigFragment;
import es.dravonix.app.juasapplive.fragments.MyRecordingsFragment;
import es.dravonix.app.juasapplive.fragments.PitchFragment;

/**
 * Top pager: index 0 is pitches, 1 is recordings, and any other index is configuration. NumbOfTabs
 * decides how many pages show. Titles needs at least that many entries.
 */
public  class ViewPagerAdapter extends FragmentStatePagerAdapter {

        CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
        int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
        Context context;
        TextView creditText;

        // Build a Constructor and assign the passed Values to appropriate values in the class
        public ViewPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs, Context context,TextView creditText) {
            super(fm);

            this.Titles = mTitles;
            this.NumbOfTabs = mNumbOfTabs;
            this.context= context;
            this.creditText = creditText;

        }

        //This method return the fragment for the every position in the View Pager
        @Override
        public Fragment getItem(int position) {

           // The pager asks for a fragment whenever it creates a page, so each call builds a fresh
           // one sharing the same creditText.
           Fragment fragment = null;

           if(position == 0) {

               fragment =PitchFragment.newInstance(creditText);

           }
           else if (position==1) {

               fragment=MyRecordingsFragment.newInstance(creditText);

           }

           else {

               // Every index from 2 up gets a ConfigFragment, so a count above 3 repeats the
               // configuration page.
               fragment=ConfigFragment.newInstance(creditText);

           }
           return fragment;
        }

        // This method return the titles for the Tabs in the Tab Strip

        @Override
        public CharSequence getPageTitle(int position) {
            // An index beyond the length of Titles throws ArrayIndexOutOfBoundsException.
            return Titles[position];
        }

        // This method return the Number of tabs for the tabs Strip

        @Override
        public int getCount() {
            return NumbOfTabs;
        }
}

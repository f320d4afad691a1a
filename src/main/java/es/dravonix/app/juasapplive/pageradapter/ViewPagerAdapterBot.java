package es.dravonix.app.juasapplive.pageradapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.TextView;

import es.dravonix.app.juasapplive.fragments.CategoryFragment;
import es.dravonix.app.juasapplive.fragments.SoundsFragment;

/**
 * Pager where index 0 is sounds and any other index is categories. Both are built with the same
 * mode string.
 */
public  class ViewPagerAdapterBot extends FragmentStatePagerAdapter {

        CharSequence Titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
        int NumbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
        Context context;
        String mode;
        TextView creditText;

        // Build a Constructor and assign the passed Values to appropriate values in the class
        public ViewPagerAdapterBot(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs, Context context,String mMode) {
            super(fm);

            this.Titles = mTitles;
            this.NumbOfTabs = mNumbOfTabs;
            this.context= context;
            this.mode= mMode;

        }

        //This method return the fragment for the every position in the View Pager
        @Override
        public Fragment getItem(int position) {

           Fragment fragment = null;

            // Every index other than 0 gives a CategoryFragment, so a count above 2 repeats it.
            if(position == 0) {

                fragment =SoundsFragment.newInstance(mode);

            }

            else {
                fragment=CategoryFragment.newInstance(mode);

            }

           return fragment;
        }

        // This method return the titles for the Tabs in the Tab Strip

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles must cover every index below NumbOfTabs, or this throws
            // ArrayIndexOutOfBoundsException.
            return Titles[position];
        }

        // This method return the Number of tabs for the tabs Strip

        @Override
        public int getCount() {
            return NumbOfTabs;
        }
}

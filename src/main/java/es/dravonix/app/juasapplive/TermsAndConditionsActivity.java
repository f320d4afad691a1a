/*
 * Shows the terms screen from its layout and sends the screen view to analytics.
 */
package es.dravonix.app.juasapplive;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.dravonix.app.juasapplive.util.DataStore;

/**
 * Shows the terms and conditions of the service.
 */
public class TermsAndConditionsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		setTitle(R.string.terms_title);

		// Any exception from the tracker is caught and printed, so analytics does not keep the
		// screen from opening.
		try {
			Tracker t = ((JuasappLiveApplication) getApplication()).getDefaultTracker();
			t.setScreenName(DataStore.TERMS_SCREEN_NAME);
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

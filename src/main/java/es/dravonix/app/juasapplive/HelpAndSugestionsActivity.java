/*
 * Help screen: a button opens a mail to the support address with a preset subject, and the screen
 * view is sent to analytics.
 */
package es.dravonix.app.juasapplive;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.dravonix.app.juasapplive.util.DataStore;

/**
 * Help and suggestions: shows the support address and writes a mail to it.
 */
public class HelpAndSugestionsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setTitle(R.string.help_title);

		Button mailButton = (Button) findViewById(R.id.help_mail);
		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI is only answered by mail apps.
				Intent mail = new Intent(Intent.ACTION_SENDTO,
						Uri.parse("mailto:" + getString(R.string.help_address)));
				mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_subject));
				// The chooser lists the mail apps and lets the user pick one each time.
				startActivity(Intent.createChooser(mail, getString(R.string.help_mail)));
			}
		});

		// An analytics failure is only printed; the screen still shows.
		try {
			Tracker t = ((JuasappLiveApplication) getApplication()).getDefaultTracker();
			t.setScreenName(DataStore.HELP_SCREEN_NAME);
			t.send(new HitBuilders.ScreenViewBuilder().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

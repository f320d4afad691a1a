/*
 * Shows the user's own recommendation identifier, lets them share it, and lets them record who
 * recommended them. When the screen is created, GetIdentifierTask asks MembershipDAO for the
 * membership info tied to the device id. It shows the returned serial, saves it and any
 * recommender to shared preferences, and locks the recommender field once one is known. The share
 * button sends a plain-text intent with a download link and the identifier, and its return shows a
 * confirmation dialog. The other button runs AddRecommenderTask, which submits the typed code and
 * locks and saves the server's reply on success. Both tasks share one progress dialog and one
 * preferences editor.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.dravonix.app.juasapplive.dao.MembershipDAO;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

import java.util.ArrayList;

public class RecommendActivity extends AppCompatActivity  {


	/**
	 * Holds the recommender's code, and is disabled as soon as a recommender is known from
	 * preferences, the server or a successful submit.
	 */
	EditText editIdentifier;
	SharedPreferences settings;
    /**
     * Shared by both tasks, and their edits reach disk only when they call commit.
     */
    SharedPreferences.Editor editor;
    Context context;
    TextView textViewIdentifier;
    Button buttonRecommend;
    Button buttonRecommended;
    /**
     * One dialog serves both tasks, and each task's onPostExecute dismisses it if it is showing.
     */
    ProgressDialog loading;
    Activity activity;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_recomend);
        
        context = this;
        activity = this;
        
        // View settings
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	setSupportActionBar(toolbar);
        }
        
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle the back button click
                RecommendActivity.this.onBackPressed();
            }
        });
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
                
        // Tracker
        try{
        	// Any exception from the tracker is printed and swallowed, so analytics problems never
        	// stop the screen from being built.
        	Tracker t = ((JuasappLiveApplication) getApplication()).getDefaultTracker();
	        t.setScreenName(DataStore.RECOMMEND_SCREEN_NAME);
	        t.send(new HitBuilders.ScreenViewBuilder().build());
		}catch(Exception e){
			e.printStackTrace();
		}
        
        /*
         * Shared preferences
         */ 
        settings = context.getSharedPreferences(DataStore.PREFS_NAME, Context.MODE_PRIVATE);
 		editor = settings.edit();
 		
 		/*
         * Loading
         */
        loading = new ProgressDialog(context);
        // Not cancelable, so the user cannot dismiss it while a request is running.
        loading.setCancelable(false);
        loading.setMessage(getResources().getString(R.string.sending));
        
        
        // The font is loaded once from the app's assets and applied to the three text views below.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        textViewIdentifier = (TextView)findViewById(R.id.textViewIdentifier);
        TextView text02 = (TextView)findViewById(R.id.textRecommend01);
        TextView text03 = (TextView)findViewById(R.id.textRecommend02);
        textViewIdentifier.setTypeface(tf);
        text02.setTypeface(tf);
        text03.setTypeface(tf);
        
        editIdentifier = (EditText)findViewById(R.id.editIdentifier);
        
        buttonRecommend = (Button)findViewById(R.id.buttonRecommend);
        buttonRecommend.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(android.view.View v) {	
	        	
	        	String shared_url = "http://app-download.example/get";
	        	
	            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The HTML text is built from the localized label, the identifier and a link to
				// shared_url.
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(
						"<p>"+context.getResources().getString(R.string.recommendationCode)+": "+Utils.getIdentifier(context)+"</p>" +
						" <a href=\"" + shared_url + "\">" + context.getResources().getString(R.string.downloadJuasapp)+"</a>" ));
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.downloadJuasapp));
				// Putting EXTRA_TEXT again replaces the HTML value set above, so the receiving app
				// gets this plain text: the link, a blank line, then the label and the identifier.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shared_url+"\n\n"+context.getResources().getString(R.string.recommendationCode)+": "+Utils.getIdentifier(context));
				// Request code 1 brings control back to onActivityResult once the chooser closes.
				startActivityForResult(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.shareJuasapp2)),1);
	        }
		});
        
        buttonRecommended = (Button)findViewById(R.id.buttonRecommended);
        buttonRecommended.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(android.view.View v) {	
	        	// A new task object is needed for each click, because an AsyncTask instance can be
	        	// executed only once.
	        	new AddRecommenderTask().execute();
	        }
		});
        
        
        
        /*
         * Get my identifier
         */
        new GetIdentifierTask().execute();
        
        // A locally saved recommender is shown and locked at once, before the server reply
        // arrives; GetIdentifierTask may set it again from the server.
        String recommender = settings.getString("recommender", "");
        if(!recommender.equalsIgnoreCase("")){
        	editIdentifier.setText(recommender);
        	editIdentifier.setEnabled(false);
        	buttonRecommended.setEnabled(false);
        }
	}	

    
    
   

	@Override
    public void onStart() {
        super.onStart();
    }
	
	 @Override
    public void onStop() {
        super.onStop();
    }
   
    
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	/**
	 * Shows the "recommendation done" dialog whatever requestCode and resultCode arrive, including
	 * when the share chooser was backed out of.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.v("onActivityResult",requestCode+" "+resultCode);	
		
		showAlertDialog(context, context.getResources().getString(R.string.recommendationDone), true);
		
	}
	
	
	/**
	 * Posts to the UI thread, so any thread can call it. The close button only cancels the dialog,
	 * and cancelable decides whether Back or an outside tap can also close it.
	 */
	public void showAlertDialog(final Context context, final String message, final boolean cancelable) { 
     	activity.runOnUiThread(new Runnable() {
		     @Override
			 public void run() {
			 	 AlertDialog.Builder builder; 
	         	 // API 14 and above get the light device-default dialog theme, and older versions
	         	 // get the default builder.
	         	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	         		 builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	         	 }else{
	         		 builder = new AlertDialog.Builder(context); 
	         	 }
	         	 
	         	 builder.setMessage(message) 
	         	 .setCancelable(cancelable);
	         	 
	         	 builder.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener()
	         	 { 
	         	 	public void onClick(DialogInterface dialog, int id) 
	         	 	{ 
	         	 		dialog.cancel();
			           
	         		} 
	         	 }); 
	         	
	         	 AlertDialog alert = builder.create();
				 // No dialog is shown once the activity is finishing, since its window is going
				 // away.
				 if( !activity.isFinishing()) {
					alert.show();
				 }
	     	}
	 	});
	}
	
	
	/**
	 * Fetches this device's membership info; the result is passed to onPostExecute through the
	 * serialInfo field, and doInBackground returns null.
	 */
	class GetIdentifierTask extends AsyncTask<Void, Void, String[]> {
		ArrayList<String> serialInfo;
		public GetIdentifierTask() {
		}
		
		@Override
		protected void onPreExecute() {
			//Showing the progress dialog
			if( !activity.isFinishing()) {
				loading.show();
			}
		}
		
		@Override
		protected String[] doInBackground(Void... arg0) {
			// Runs off the UI thread and touches no views; the list is read only in onPostExecute.
			serialInfo = MembershipDAO.GetMembershipInfoTask(Utils.getDID(context));
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			//Disimissing the progress dialog				
			if(loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			if(serialInfo != null && serialInfo.size() > 0)
			{
				// Element 0 is shown and saved as this user's own identifier, and element 1 is
				// used as the recommender's code.
				String serial = serialInfo.get(0);
				String mserial = serialInfo.get(1);
				// Appends to the text already in the view, so the layout's label stays in front of
				// the serial.
				textViewIdentifier.setText(textViewIdentifier.getText().toString()+" "+serial);
				
				editor.putString("identifier",serial);
				
				// A non-empty recommender from the server locks the field and the button, just as
				// a locally saved one does.
				if(!mserial.equalsIgnoreCase("")){
					editIdentifier.setText(mserial);
		        	editIdentifier.setEnabled(false);
		        	buttonRecommended.setEnabled(false);
		        	editor.putString("recommender",mserial);
		        }
				
				// Sharing is switched on only after the identifier has been fetched successfully.
				buttonRecommend.setEnabled(true);
				// commit writes identifier and, when present, recommender in one synchronous save.
				editor.commit();
			}
			else
			{
				// Not cancelable, so only the close button dismisses the failure message.
				showAlertDialog(context, context.getResources().getString(R.string.failToGetIdentifier), false);
			}
		}
	}
	
	
	/**
	 * Sends the typed recommender code for this device, and the server's reply comes back through
	 * recommenderResult.
	 */
	class AddRecommenderTask extends AsyncTask<Void, Void, String[]> {
		String recommenderResult;
		String inputIdentifier;
		public AddRecommenderTask() {
		}
		
		@Override
		protected void onPreExecute() {
			//Showing the progress dialog
			if( !activity.isFinishing()) {
				loading.show();
			}
			
			// The view is read here on the UI thread, before the background step. The code is
			// trimmed and upper-cased, so " ab12 " is sent as "AB12".
			inputIdentifier = editIdentifier.getText().toString().trim().toUpperCase();
		}
		
		@Override
		protected String[] doInBackground(Void... arg0) {
			recommenderResult = MembershipDAO.AddRecommenderTask(Utils.getDID(context), inputIdentifier);
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			//Disimissing the progress dialog				
			if(loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			// A null or empty reply counts as failure, and the field stays editable so the user
			// can retry.
			if(recommenderResult != null && !recommenderResult.equalsIgnoreCase(""))
			{
				
				showAlertDialog(context, context.getResources().getString(R.string.recommendationConfirmed), false);
				
				// The field shows the value the server returned, which may differ from what was
				// typed.
				editIdentifier.setText(recommenderResult);
	        	editIdentifier.setEnabled(false);
	        	buttonRecommended.setEnabled(false);
	        	editor.putString("recommender",recommenderResult);
				editor.commit();
				
			}
			else
			{
				showAlertDialog(context, context.getResources().getString(R.string.failToConfirmRecommendation), false);
			}
		}
	}
	
}

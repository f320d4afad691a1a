/*
 * Gates entry to the main screen on a server status check and, on first run, on the user accepting
 * the terms. onCreate starts a background thread that posts the country and device id through
 * getUVStatus and reads back "res", "version" and "banned". If the status cannot be fetched, or
 * the network is down, a closing alert is shown. Until "firstConfirm" is stored, the terms views
 * are revealed and the confirm button opens MainActivity. After that, maintenance, outdated
 * version and ban are checked in that order before MainActivity is started with the incoming
 * extras.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

import org.json.JSONObject;

public class ConfirmActivity extends Activity {
	Button confirmButton;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Holds the most recently created instance; the status thread and its dialogs reach the
	 * activity through it.
	 */
	public static ConfirmActivity theThis;
	Context mContext;
	TextView secondText;
	TextView thirdText;
	TextView fourthText;
	TextView mainText;
	ProgressBar progressBar;
	LinearLayout buttonLayout;
	LinearLayout scrollLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);
		
		settings = getSharedPreferences(DataStore.PREFS_NAME, Context.MODE_PRIVATE);
		// One editor is shared by the status thread and the confirm button; each write is followed
		// by a blocking commit.
		editor = settings.edit();
		
		theThis = this;	
		mContext = this;
		
		fourthText = (TextView) findViewById(R.id.fourthText);
		thirdText = (TextView) findViewById(R.id.thirdText);
		// The notice string is rendered as HTML; its links become tappable only once the movement
		// method is set at the end of onCreate.
		thirdText.setText(Utils.fromHtml(mContext.getResources().getString(R.string.noticeThirdText)));
		mainText = (TextView) findViewById(R.id.mainText);
		secondText = (TextView) findViewById(R.id.secondText);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		buttonLayout = (LinearLayout)findViewById(R.id.buttonLayout);
		scrollLayout = (LinearLayout)findViewById(R.id.scroll_text_tyc);
		
		// The status request runs off the main thread, so every view change and dialog below is
		// posted through runOnUiThread.
		Thread statusThread = new Thread() {
			public void run(){
	    		try{
	    			if(Utils.isNetworkAvailable(theThis)){
	    				String res = "";
	    				int version = -1;
	    				boolean banned = false;
	    				JSONObject uvinfo = null;
	    				
	    				try {
			    			// getUVStatus returns null on any failure, so the getString call then
			    			// throws and the catch resets uvinfo to null, leading to the "cannot
			    			// get data" alert.
			    			uvinfo = getUVStatus();
			    			res =  uvinfo.getString("res");
			    			version = uvinfo.getInt("version");
			    			banned = uvinfo.getBoolean("banned");			    		
			    			// The progress bar is hidden only when all three fields parse; on
			    			// failure it stays visible behind the alert.
			    			runOnUiThread(new Runnable() {
								public void run() {
						    		progressBar.setVisibility(View.INVISIBLE);
								}
			    			});	    			
			    		} catch(Exception exc) {
			    			exc.printStackTrace();
			    			uvinfo = null;
						}
			    		if(uvinfo == null) {
			    			showAlertDialog(theThis, mContext.getResources().getString(R.string.cantGetMaintenacenData));
			    		} else if(settings.getBoolean("firstConfirm", false) == false)  {
							runOnUiThread(new Runnable() {
								public void run() {
									mainText.setVisibility(View.VISIBLE);
									secondText.setVisibility(View.VISIBLE);
									thirdText.setVisibility(View.VISIBLE);
									fourthText.setVisibility(View.VISIBLE);
									buttonLayout.setVisibility(View.VISIBLE);
									scrollLayout.setVisibility(View.VISIBLE);
								}
							});	    			
			    		} else if(!res.equalsIgnoreCase("OK")) {
			    			// The finishing checks skip the dialog when the activity is already
			    			// closing, since there is no window left to attach it to.
			    			if(theThis.isFinishing()) {
			    				
			    			} else {
			    				showAlertDialog(theThis, mContext.getResources().getString(R.string.maintenaceNotice));
			    			}
		    			} else {
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							int localVersion = pInfo.versionCode;
			    			// Example: installed versionCode 12 and server version 13 lead to the
			    			// update dialog; 13 against 13 falls through to the ban check.
			    			if(localVersion < version) {
			    				if(theThis.isFinishing()) {
			    					
			    				} else {
			    					showVersionDialog(theThis, mContext.getResources().getString(R.string.versionNotice));
			    				}	    				
			    			} else if(banned) {
				    			if(theThis.isFinishing()) {
				    				
				    			} else {
				    				showAlertDialog(theThis, mContext.getResources().getString(R.string.userBanned));
				    			}
			    			} else {
								// The current country is saved so later screens can read the
								// configuration that was validated here.
								editor.putString("countryConfig", DataStore.country);
								editor.commit();
	    			        	Intent mainIntent = new Intent().setClass(
	    	    			            ConfirmActivity.this, MainActivity.class);
	    					    // Extras from the launching intent are forwarded so MainActivity
	    					    // receives whatever this screen was started with.
	    					    Bundle extrass = theThis.getIntent().getExtras();
	    					    if(extrass != null) {
		    					    mainIntent.putExtras(extrass);
	    					    }
	    	    			    startActivity(mainIntent);
	    				        finish();
			    			}
		    			}
	    			} else {
						showAlertDialog(theThis, mContext.getResources().getString(R.string.cantGetMaintenacenData));
	    			}
	    		}catch(Exception exc) {
		    		exc.printStackTrace();
    				if(theThis.isFinishing()) {
    					
    				} else {
    					showAlertDialog(theThis, mContext.getResources().getString(R.string.cantGetMaintenacenData));
    				}
	    		}
			}
		};
		statusThread.start();
		
		confirmButton = (Button) findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
        		// Storing the flag makes later launches skip the terms and run the full status
        		// checks instead.
        		editor.putBoolean("firstConfirm", true);
        		editor.commit();
	        	Intent mainIntent = new Intent().setClass(
	    			            ConfirmActivity.this, MainActivity.class);
			    Bundle extrass = theThis.getIntent().getExtras();
			    if(extrass != null) {
				    mainIntent.putExtras(extrass);
			    }
			    
			    // Unlike the automatic path, this launch also passes the image list under a fixed
			    // extra key.
			    mainIntent.putExtra("es.dravonix.app.juasapp.IMAGES", Constants.IMAGES);
	    	    startActivity(mainIntent);
		        finish();
            }
        });
		
		thirdText.setMovementMethod(LinkMovementMethod.getInstance());

	}


	/**
	 * Returns true without inflating a menu, so no items are added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a non-cancelable alert whose only button closes the activity, so every error path
	 * ends this screen; exceptions from show are swallowed.
	 */
	public void showAlertDialog(final Context context, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(message)
						.setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						});
				AlertDialog alert = builder.create();
				try {
					alert.show();
				} catch (Exception e) {
				}
				
			}
		});
	}

	/**
	 * Same dialog as showAlertDialog, but the button first opens this package's store page and
	 * then finishes the activity.
	 */
	public void showVersionDialog(final Context context, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} else {
					builder = new AlertDialog.Builder(context);
				}
				builder.setMessage(message)
						.setCancelable(false);
				builder.setPositiveButton(context.getString(R.string.close),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
						        final String appPackageName = getPackageName();
						        // If no app handles the store scheme, the same details page is
						        // opened through the web instead.
						        try {
						            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						        } catch (ActivityNotFoundException anfe) {
						            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						        }
								finish();
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

    /**
     * Sends the country and device id to the status endpoint through Request.postRequestCrypt and
     * returns the reply cast to JSONObject, or null if building, sending or casting fails.
     */
    public JSONObject getUVStatus(){
    	JSONObject ret = null;
        try {
		    JSONObject postdata = new JSONObject();
		    postdata.put("c", DataStore.country);
		    postdata.put("uid", Utils.getDID(mContext));
		    
    		if(DataStore.DBG)
    			Log.d("juasapplive", postdata.toString());
		    
		    ret = (JSONObject) Request.postRequestCrypt(DataStore.GET_STATUS, postdata);
		} catch(Exception exc){
			
		}
        return ret;
    }
}

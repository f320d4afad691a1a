/*
 * Shows a splash screen for six seconds, then opens ConfirmActivity with the launch intent's
 * extras and finishes itself. onCreate also sets up Crashlytics and analytics and settles
 * DataStore.country. It takes the saved setting first, then the SIM's mobile country code, then
 * the SIM's country ISO. A background thread then links this device to the user service, looks the
 * user up or creates one, updates the user's tags, fills DataStore.myUserData and may start push
 * registration. Nothing waits for that thread, so ConfirmActivity can open before it ends.
 */
package es.dravonix.app.juasapplive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import es.zalridex.modumapi.models.dao.UserDAO;
import es.zalridex.modumapi.models.http.ModelConstants;
import es.zalridex.modumapi.models.http.Request;
import es.dravonix.app.juasapplive.gcm.GCMUtils;
import es.dravonix.app.juasapplive.gcm.RegistrationIntentService;
import es.dravonix.app.juasapplive.user.MyUserEntity;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.Utils;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity{    
   
	/**
	 * Delay in milliseconds: 6000 means the timer fires six seconds after onCreate.
	 */
	private long splashDelay = 6000; //set the splash screen delay
	Context context;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Static reference to the latest instance; the timer task reads the launch intent through it.
	 */
	public static SplashActivity theThis;
	TextView baseText;
	Timer timer;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        
        // Put the Crashlytics
        Fabric.with(this, new Crashlytics());
        
		// Tracker
        try{
        	Tracker t = ((JuasappLiveApplication) getApplication()).getDefaultTracker();
	        t.setScreenName(DataStore.SPLASH_SCREEN_NAME);
	        t.send(new HitBuilders.ScreenViewBuilder().build());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		/*
         * Shared preferences
         */
		settings = getSharedPreferences(DataStore.PREFS_NAME, Context.MODE_PRIVATE);
 		editor = settings.edit();
 		
        this.context = this;
        theThis = this;
        
        if(DataStore.DBG){
      		Log.v("juasapplive", "Language :"+Locale.getDefault().toString());
      		Log.v("juasapplive", "Country :"+Locale.getDefault().getISO3Country());
        }
        
        /*
         * For the user country localization
         */
        MyUserEntity user = new MyUserEntity(getApplicationContext());
	    	// A saved countryConfig overrides everything. Otherwise the mobile country code is
	    	// mapped, so for example mcc 334 gives "mx".
	    	if(!settings.getString("countryConfig","").equalsIgnoreCase("")){
    	DataStore.country = settings.getString("countryConfig","");	
    }else if(user.mcc == 214){
    	DataStore.country = "es";
    }else if(user.mcc == 268){
    	DataStore.country = "pt";
    }else if(user.mcc == 334){
    	DataStore.country = "mx";
    }else if(user.mcc == 732){
    	DataStore.country = "co";
    }else if(user.mcc == 222){
    	DataStore.country = "it";
    }else if(user.mcc == 208){
    	DataStore.country = "fr";
    }else if(user.mcc == 310 || user.mcc == 311 || user.mcc == 316){
    	DataStore.country = "us";
    }

    // Runs only when DataStore.country is still empty after the steps above.
    if(DataStore.country.equalsIgnoreCase("")){
    	try{
    	    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);  
    	    // Any exception here, such as a missing telephony service, leaves the country empty.
    	    DataStore.country = manager.getSimCountryIso().toLowerCase();
    	}catch(Exception e){DataStore.country = "";}
    }

        // Set before the background thread below is started, so the universe is in place before
        // any UserDAO call it makes.
        ModelConstants.setUV(DataStore.UNIVERSE);

        setContentView(R.layout.activity_splash_screen);

   
        // Register or update the user in the background
		new Thread() { 
	       	@Override
	       	public void run() {
	       		try{
	       		    // A fresh entity is built inside the thread rather than reusing the one from
	       		    // onCreate.
	       		    MyUserEntity user = new MyUserEntity(getApplicationContext());
	       			
	       		    // Default universe
	       		    if(user.uv == null || user.uv.isEmpty()){
	       		    	// An entity with no universe falls back to DataStore.UNIVERSE.
	       		    	user.uv = DataStore.UNIVERSE;
		        	}

	       		    JSONObject user_info = null;
	       		    
					try{
				        String did = Utils.getDID(SplashActivity.this);
	       				// user_info is still null at this point, so the device link is sent
	       				// without user info. A failure is printed, and the lookup below still
	       				// runs.
	       				UserDAO.addUserDeviceByDID(user.did, did, user_info);
	       			}catch(Exception e){
	       				e.printStackTrace();
	       			}
		       		
		        	try{
			        	// The device id is put on the entity before jsonize, so the lookup and any
			        	// tag update use it.
			        	user.did = Utils.getDID(SplashActivity.this);
				        JSONObject new_user_info = user.jsonize();
				        user_info = UserDAO.getUser(new_user_info);
						// A null lookup result leads to creating the user with the body built
						// below.
						if(user_info == null){
							// Create the new user
							String did = Utils.getDID(SplashActivity.this);
							JSONObject jsObject = new JSONObject();
							jsObject.put("uv", DataStore.UNIVERSE);
							jsObject.put("dtype", "adr");
							jsObject.put("did",  did);
							JSONObject identidades = new JSONObject();
							JSONObject tags = user.jsonize().getJSONObject("tags");
							jsObject.put("tags", tags);
							
							// Each optional probe has its own try, so a failure only leaves its
							// key out of the body and creation goes on.
							try{
								jsObject.put("root", Utils.isRooted());
				        	}catch(Exception e){
				        		e.printStackTrace();
				        	}
							
							try{
								jsObject.put("imeiex", Utils.isPackageInstalled("com.vivek.imeichanger", context));
				        	}catch(Exception e){
				        		e.printStackTrace();
				        	}
							
							try{
								jsObject.put("imsi", Utils.getImsi(context));
				        	}catch(Exception e){
				        		e.printStackTrace();
				        	}
							
							PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							String version = pInfo.versionName;
							jsObject.put("version", version);
							int version_num = pInfo.versionCode;
							jsObject.put("version_num", version_num);
							
							Object received = null;
							// A reply whose "res" is "KO" is treated the same as no reply.
							received = Request.postRequest(DataStore.CREATE_USER_URL, jsObject, "utf-8");
							if(received != null){
								JSONObject obj = (JSONObject) received;
					    		String ret = obj.optString("res");
					    		if(ret.equalsIgnoreCase("KO")){
					    			received = null;
					    		}
							}
				        	
				        	if(received == null){
				        		if(DataStore.DBG){
						        	Log.v("juasapplive","createUser return null");	
								}
				        	}else{
						 		// newUser is set only when creation got a usable reply.
						 		DataStore.newUser = true;
				        	}
				        	
				        	user.did = Utils.getDID(SplashActivity.this);
				        	// Looks the user up again with the same request, to get the record
				        	// just created.
				        	user_info = UserDAO.getUser(new_user_info);
				        }else{
				        	// For an existing user, tags are pushed only when the request carries
				        	// an "id" object with a non-empty did.
				        	JSONObject id = new_user_info.optJSONObject("id");
							if(id != null){ 
								JSONObject tags = new_user_info.optJSONObject("tags");
								String did = id.optString("did");
								if(did != null && did.length()>0){
									UserDAO.setUserTagsByDID(did, tags);
								}
							}
				        }
						
						// The "lnf" tag carries the country resolved in onCreate, and the updated
						// tags are then applied to the "usr" object.
						JSONObject new_tags = new_user_info.getJSONObject("tags");
						new_tags.put("lnf", DataStore.country);
						
						// If user_info is still null, this throws, and the catch below skips every
						// later step, including push registration.
						DataStore.myUserData = user_info.getJSONObject("usr");
						
						
						UserDAO.updateUserTags(user_info.getJSONObject("usr"), new_tags, false);
						
						
						// When no country is known yet, the first "loc-country" tag of the user
						// record supplies it, lower-cased.
						if(DataStore.country.equalsIgnoreCase("")){
							JSONArray tags = DataStore.myUserData.getJSONArray("tags");
							for(int i=0; i<tags.length(); i++){
				        		JSONObject tag = tags.getJSONObject(i);
				        		if(tag.getString("k").equalsIgnoreCase("loc-country")){
				        			DataStore.country = tag.getString("v").toLowerCase();
				        			break;
				        		}
				        	}
						}
						
						// Google Messaging
						if(GCMUtils.checkPlayServices(context)){
							// Obtain the Registration toke for the push notifications server
							Intent intent = new Intent(context, RegistrationIntentService.class);
							// The push-registration service is started only when
							// GCMUtils.checkPlayServices allows it.
							startService(intent);
						}
						
		       		}catch(Exception e){
		       	   		// Every failure in this thread is printed and swallowed, and the splash
		       	   		// timer goes on regardless.
		       	   		e.printStackTrace();
		       	   	}
	       		}catch(Exception e){
		       	  		e.printStackTrace();
		       	}
	       	}
	    }.start();
                
        // Logs
        if(DataStore.DBG){
    		Log.d("juasapplive", "Entrando por el onCreate");
    	}
        
	    // Timer to start ConfirmActivity
	    // and close this Splash-Screen after the delay.
	    TimerTask task = new TimerTask() {
		    @Override
		    public void run() {
		    	// Create an intent to launch first ConfirmActivity
		        Intent mainIntent = new Intent().setClass(SplashActivity.this, ConfirmActivity.class);
		        // Pass parameters
		        Bundle parametros = theThis.getIntent().getExtras();
		        // The launch intent's extras are copied unchanged, and a launch without extras
		        // adds nothing.
		        if(parametros != null){
			        mainIntent.putExtras(parametros);
			    }
		        SplashActivity.this.startActivity(mainIntent);
		        // Finishing right after the start keeps Back from returning to the splash screen.
		        SplashActivity.this.finish();
		    }
		};
	    
	    // The task runs on the Timer's own thread, not the UI thread.
	    timer = new Timer();
	    timer.schedule(task, splashDelay); 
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
	protected void onNewIntent(Intent intent){
		if(DataStore.DBG){
    		Log.d("juasapplive", "SplashActivity.onNewIntent()"); 
    	}
		
		// setIntent is not called, so getIntent, and therefore the timer, still sees the original
		// launch intent's extras.
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash closed before its delay (Back, or a rotation that makes a new one) opens nothing.
		timer.cancel();
	}
	
	
}

/*
 * Writes log lines when a network-change broadcast arrives: whether a call is active, whether the
 * app is in the background, and whether the device is online. The receiver itself only logs and
 * starts nothing.
 */
package es.dravonix.app.juasapplive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.util.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

    	/*
    	 * If we have an active call do nothing
    	 */
    	if(DialerActivity.isInCall()){
	    	if(DataStore.DBG){
	    		Log.d("juasapplive", "NetworkChangeReceiver: Active call");
	    	}
    	}else{
	    	if(DataStore.DBG){
	    		Log.d("juasapplive", "NetworkChangeReceiver: No active call");
	    	}
    	}
    	
    	if(!DataStore.appInBckg){
    		if(DataStore.DBG){
	    		Log.d("juasapplive", "NetworkChangeReceiver: trying to restart SIP stack");
	    	}
        }else{
        	if(DataStore.DBG){
	    		Log.d("juasapplive", "NetworkChangeReceiver: app is in background");
	    	}
    	}  	
    	
        // NetworkUtil.isOnline picks which message is written, and both branches only log.
        if (NetworkUtil.isOnline(context)) {
        	if(DataStore.DBG){
        		Log.d("juasapplive", "NetworkChangeReceiver: Is Online");
        	}
        	
        	// Unlike every other message here, this one is written even when DBG is off.
        	Log.d("juasapplive", "NetworkChangeReceiver: Is Online");
        	
        	if(!DataStore.appInBckg && DataStore.DBG){
        		Log.d("juasapplive", "NetworkChangeReceiver: user is logged and app is not in background");
        	}
        
        }else{

        	if(DataStore.DBG){
        		Log.d("juasapplive", "NetworkChangeReceiver: No Internet connection");
        	}
        }
    }
}

/*
 * Opens DialerActivity when a call the app has flagged in DataStore goes off-hook, and closes the
 * stored call activity when that call ends. The state is shared through DataStore statics:
 * isMyCall gates both branches, lastPhoneState holds the previous state, and callActivity is
 * finished on hang-up. onReceive must store the context before it posts runRingingActivity, which
 * reads that context 500 ms later.
 */
package es.dravonix.app.juasapplive.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import es.dravonix.app.juasapplive.DialerActivity;
import es.dravonix.app.juasapplive.util.DataStore;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
	Context callContext;
	int CALLTIME = 3000;
	Handler callActionHandler = new Handler();
	String phonenumber;		
	/**
	 * Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK, and CLEAR_TOP
	 * drops any activities above an existing DialerActivity.
	 */
	Runnable runRingingActivity = new Runnable() {
		@Override
		public void run() {
			Intent intentPhoneCall;
			intentPhoneCall = new Intent(callContext, DialerActivity.class);
			intentPhoneCall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentPhoneCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			callContext.startActivity(intentPhoneCall);
		}
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("Phone", "Broadcast receive");
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			Log.v("Phone", "State:"+state);
			// Checking lastPhoneState means a repeated OFFHOOK broadcast launches the dialer only
			// once, so IDLE, OFFHOOK, OFFHOOK posts a single launch.
			if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && !DataStore.lastPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && DataStore.isMyCall){
				Log.v("Phone", "State offhook");
				DataStore.lastPhoneState = TelephonyManager.EXTRA_STATE_OFFHOOK;		
				callContext = context;				
				// The number comes from the ordered broadcast's result data, with the
				// EXTRA_PHONE_NUMBER extra as the fallback.
				phonenumber = getResultData();
	            if (phonenumber == null)
					phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				callActionHandler.postDelayed(runRingingActivity, 500);
			}
			if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && DataStore.isMyCall) {
				Log.v("Phone","State idle");
				// IDLE counts as a hang-up only after OFFHOOK. An IDLE that comes first just
				// records the state and leaves isMyCall set.
				if (DataStore.lastPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
					Log.v("Phone","Llamada colgada");
					DataStore.isMyCall = false;
					if (DataStore.callActivity != null) {
						DataStore.callActivity.finish();
						DataStore.callActivity = null;
					}
				}
				// Recording IDLE re-arms the OFFHOOK check for the next call.
				DataStore.lastPhoneState = TelephonyManager.EXTRA_STATE_IDLE;
			}
		}
	}
}

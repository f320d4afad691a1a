/*
 * Runs an outgoing voice call and the screen shown during it, with a two-tab pager of effects and
 * categories. onCreate prepares audio, publishes the activity and the call through DataStore,
 * starts a 150 second countdown and dials the number passed as the "Numero" extra. The call ends
 * through the end button, the countdown running out, a failed or finished status callback, or
 * onDestroy. Each of these leads to finish, and onDestroy tears down the timer, audio manager and
 * DataStore reference and hangs up.
 */
package es.dravonix.app.juasapplive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvanix.fpwcsapi.WCSAudioManager;
import com.norvanix.fpwcsapi.session.Call;
import com.norvanix.fpwcsapi.session.CallOptions;
import com.norvanix.fpwcsapi.session.CallStatusEvent;

import es.dravonix.app.juasapplive.pageradapter.ViewPagerAdapterBot;
import es.dravonix.app.juasapplive.util.DataStore;
import es.dravonix.app.juasapplive.view.SlidingTabLayout;

public class DialerActivity extends AppCompatActivity {

    /**
     * Static copies of the active call and its listener; makeCall also stores the call in
     * DataStore.call, which the rest of the code uses.
     */
    static Call call;
    static CallStatusEvent callStatusEvent;
    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;
    Context context;
    WCSAudioManager _WCSAudioManager;
    ImageButton imageButtonEndCall;
    ImageButton speaker;
    Boolean flag = false;
    private BroadcastReceiver mBroadCastRecv;
    TextView cron;
    CountDownTimer countDownTimer;


    /**
     * Boolean.TRUE.equals treats a null audio flag as not in a call, so this needs only
     * DataStore.call to be non-null and report audio.
     */
    public static boolean isInCall() {
        return DataStore.call != null && Boolean.TRUE.equals(DataStore.call.getHasAudio());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        context=this;

        CharSequence Titles[]={getResources().getString(R.string.efects),getResources().getString(R.string.category)};

        // Proximity handling is turned off, so the screen is not blanked during the call; the
        // manager is closed in onDestroy.
        _WCSAudioManager = WCSAudioManager.create(context);
        _WCSAudioManager.init();
        _WCSAudioManager.setUseProximitySensor(false);

        // Hardware volume keys adjust call volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);


        context = this;
        // Publishes this screen through DataStore until it is left.
        DataStore.callActivity = this;


        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Both tabs are kept alive off screen so switching does not rebuild them mid-call.
        mViewPager.setAdapter(new ViewPagerAdapterBot(getSupportFragmentManager(),Titles,2,context,"call"));
        mViewPager.setOffscreenPageLimit(2);

        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.menu_element_selected));
        mSlidingTabLayout.setDistributeEvenly(true);
        mSlidingTabLayout.setViewPager(mViewPager);


        cron = (TextView) findViewById(R.id.textView2);
        // 150000 ms is a 2:30 call limit, with the label refreshed every second.
        countDownTimer = new CountDownTimer(150000, 1000) {
            public void onTick(long millisUntilFinished) {
                String text;
                // Seconds come from the fractional minutes: 95000 ms gives 1.5833 minus 1, times
                // 60, so 35 and the label reads 01:35; values under 10 get an extra leading zero.
                float segundos = ((float)millisUntilFinished/(60*1000))-(millisUntilFinished/(60*1000));
                segundos = segundos * 60;
                if((long)segundos/10 < 1){
                    text = getResources().getString(R.string.calling)+" \n 0"+millisUntilFinished/(60*1000)+":0"+(long)segundos;
                }else{
                    text = getResources().getString(R.string.calling)+" \n 0"+millisUntilFinished/(60*1000)+":"+(long)segundos;
                }

                cron.setText(text);
            }

            public void onFinish() {

                // Reaching zero hangs up and closes the screen, which then runs the onDestroy
                // teardown.
                DataStore.call.hangup();
                finish();
            }
        }.start();



        imageButtonEndCall = (ImageButton)findViewById(R.id.imageButtonEndCall);
        imageButtonEndCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                hangUpCall();
                // Cleared after finish is requested; onDestroy clears it again only if it still
                // points here.
                DataStore.callActivity = null;
            }
        });

        speaker = (ImageButton)findViewById(R.id.speaker);
        speaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                findViewById(R.id.speaker);
                // Taps act only once the call reports an audio flag. flag starts false, so the
                // first tap switches speakerphone off, and later taps alternate on and off with
                // matching icons.
                if (DataStore.call.getHasAudio() != null) {
                    if(flag){
                        _WCSAudioManager.setUseSpeakerPhone(true);
                        speaker.setImageResource(R.drawable.manoslibres_gimp_verde);
                        flag = false;
                    }else{
                        _WCSAudioManager.setUseSpeakerPhone(false);
                        speaker.setImageResource(R.drawable.manoslibres_gimp);
                        flag = true;
                    }
                }
            }
        });


        // Most statuses are only logged on the UI thread; only failed and finished close the
        // screen.
        callStatusEvent = new CallStatusEvent() {

            public void onTrying(Call call) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.v("juasapplive",call.getStatus());
                    }
                });

            }

            public void onBusy(Call call) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Log.v("juasapplive",call.getStatus());

                    }
                });
            }

            // Runs endCall directly on the callback thread rather than posting it first.
            public void onFailed(Call call) {
                Log.v("juasapplive",call.getStatus());
                endCall();

            }

            public void onRing(Call call) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Log.v("juasapplive",call.getStatus());


                    }
                });
            }

            public void onHold(Call call) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.v("juasapplive",call.getStatus());

                    }
                });
            }

            public void onEstablished(Call call) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.v("juasapplive",call.getStatus());

                    }
                });
            }

            public void onFinished(Call call) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Log.v("juasapplive",call.getStatus());
                        endCall();

                    }

                });
            }
        };

        // The number to dial must arrive in the "Numero" extra of the launching intent.
        makeCall(getIntent().getExtras().getString("Numero"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving the screen by any route ends the call, its countdown, its audio mode and its
        // place in DataStore.
        countDownTimer.cancel();
        _WCSAudioManager.close();
        if (DataStore.callActivity == this) DataStore.callActivity = null;
        // Hanging up here covers every exit route, including the system destroying the activity.
        DataStore.call.hangup();
        finish();
    }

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
     * Needs DataStore.session to exist; the listener is attached before call() so no status change
     * is missed.
     */
    public void makeCall(String remoteUri){

        Log.d(DataStore.LLAMANDO,"Hasta aqui llega");
        CallOptions callOptions = new CallOptions(remoteUri);
        call = DataStore.session.createCall(callOptions);
        DataStore.call = call;
        call.on(callStatusEvent);
        call.call();
    }



    /**
     * Hangs up, then finishes the screen, which also triggers the onDestroy teardown; the return
     * value is always false.
     */
    public boolean hangUpCall(){
        DataStore.call.hangup();
        Log.d(DataStore.LLAMANDO,"Cuelga");
        finish();
        return false;
    }

    public void endCall(){
        finish();
    }

}

package com.norvanix.fpwcsapi;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.norvanix.fpwcsapi.util.AppRTCUtils;

/**
 * WCSAudioManager manages the audio related parts of a call.
 * Usage:
 * WCSAudioManager.create(Context);
 * WCSAudioManager.init();
 * WCSAudioManager.close();
 */
public class WCSAudioManager {
    private static final String TAG = "WCSAudioManager";

    /** AudioDevice is the names of possible audio devices that we currently
     * support. */
    public enum AudioDevice { SPEAKER_PHONE, EARPIECE }
    private final Context apprtcContext;
    private AudioManager audioManager;
    private volatile boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    // Proximity sensor object. When enabled, the speakerphone is switched
    // off while an object is near the screen of the device.
    private WCSProximitySensor proximitySensor = null;
    private boolean useProximitySensor = false;
    private boolean useSpeakerPhone = false;

    private AudioDevice defaultAudioDevice;

    private WCSAudioManager(Context context) {
        this.apprtcContext = context;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        defaultAudioDevice = AudioDevice.SPEAKER_PHONE;

        // Create the proximity sensor.
        // Note that, the sensor will not be active until start() is called.
        proximitySensor = WCSProximitySensor.create(context,
                new Runnable() {
                    // This method will be called each time a state change is detected.
                    public void run() {
                        onProximitySensorChangedState();
                    }
                });

        AppRTCUtils.logDeviceInfo(TAG);
    }

    /**
     * Runs on each sensor state change. It does nothing before init(), after close(), or while
     * proximity control is off.
     */
    private synchronized void onProximitySensorChangedState()
    {
        if (useProximitySensor && initialized)
            // speakerphone is off while something is near the sensor
            setSpeakerphoneOn(!proximitySensor.sensorReportsNearState());
    }

    /** Construction. */
    public static WCSAudioManager create(Context context) {
        return new WCSAudioManager(context);
    }

    /** Stores the current audio state and switches to communication mode. */
    public synchronized void init() {
        Log.d(TAG, "init");
        // A repeated init() is a no-op, so the saved state always holds what was in place before
        // the first init().
        if (!initialized)
        {
            // Store current audio state so we can restore it when close() is called.
            savedAudioMode = audioManager.getMode();
            savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
            savedIsMicrophoneMute = audioManager.isMicrophoneMute();

            // Request audio focus for the voice call stream.
            audioManager.requestAudioFocus(null,
                    AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // Set MODE_IN_COMMUNICATION as audio mode.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Always disable microphone mute during a WebRTC call.
            setMicrophoneMute(false);

            if (proximitySensor != null)
                proximitySensor.start();

            initialized = true;
        }
    }

    /** Restores the stored audio state. */
    public synchronized void close() {
        Log.d(TAG, "close");
        // A close() without a matching init() changes nothing. Each close() undoes exactly the
        // state saved by init().
        if (initialized)
        {
            // Restore previously stored audio states.
            setSpeakerphoneOn(savedIsSpeakerPhoneOn);
            setMicrophoneMute(savedIsMicrophoneMute);
            audioManager.setMode(savedAudioMode);

            // Abandon audio focus. Gives the previous focus owner, if any, focus.
            audioManager.abandonAudioFocus(null);

            if (proximitySensor != null)
                proximitySensor.stop();

            initialized = false;
        }
    }

    /** Enable or disable proximity sensor. When enabled, the speakerphone
     * follows the proximity sensor state; otherwise the speakerphone
     * setting is applied.  */
    public synchronized void setUseProximitySensor(boolean useProxymitySensor)
    {
        useProximitySensor = useProxymitySensor;
        // If there is no sensor, the stored speakerphone choice applies even when proximity use is
        // requested.
        if (useProxymitySensor && proximitySensor != null)
            // speakerphone is off while something is near the sensor
            setSpeakerphoneOn(!proximitySensor.sensorReportsNearState());
        else
            setSpeakerphoneOn(useSpeakerPhone);
    }

    /**
     * While proximity control is on, this takes effect at once, but the next sensor change
     * overrides it.
     */
    public synchronized void setUseSpeakerPhone(boolean useSpeakerPhone) {
        this.useSpeakerPhone = useSpeakerPhone;
        setSpeakerphoneOn(useSpeakerPhone);
    }

    @SuppressWarnings("deprecation")
    private void setSpeakerphoneOn(boolean on) {
        // The system setter is called only when the state actually differs.
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }

    private void setMicrophoneMute(boolean on) {
        // The system setter is called only when the mute state actually differs.
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    public AudioManager getAudioManager() { return audioManager; }
}

/*
 * Intercepts link clicks inside a notification dialog's web view and turns markers in the URL into
 * app actions, some of which move the ViewPager given to the constructor. shouldOverrideUrlLoading
 * picks the first marker found and calls its go method. Each go method defined here dismisses the
 * notifDialog held by the superclass and returns true, so the page is not loaded. goExamples and
 * goJoke then switch the pager to its second page half a second later; goJoke first leaves the
 * joke id in DataStore. A URL with no marker returns false and loads normally.
 */
package es.dravonix.app.juasapplive.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import es.zalridex.modumapi.dialog.RichNotificationWC;
import es.dravonix.app.juasapplive.BuyActivity;
import es.dravonix.app.juasapplive.util.DataStore;

public class MyWebViewClient extends RichNotificationWC {

    private Context mContext = null;
    private String mUrl = null;
    /**
     * May be null; the delayed page switches check for that before using it.
     */
    private ViewPager mViewPager;

    public MyWebViewClient(Context applicationContext,ViewPager viewPager)
    {
        this.mContext = applicationContext;
        this.mViewPager = viewPager;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean result = false;

        if (url.contains("goPromo") || url.contains("gopromo")) {

            result = goPromo();

        } else {

            // Matches are case-sensitive substrings tried in this order, so when a URL holds more
            // than one marker, the first one listed wins.
            if (url.contains("goLink") || url.contains("golink")) {
                mUrl = url.replace("goLink:", "");
                mUrl = mUrl.replace("golink:", "");
                result = goLink();
            }
            else
            {

                if (url.contains("goApp") || url.contains("goapp")) {

                    result = goApp();
                }
                else
                {
                    if (url.contains("goExit") || url.contains("goexit"))
                    {
                        result = goExit();
                    }
                    else
                    {
                        if (url.contains("goEjemplos") || url.contains("goejemplos"))
                        {
                            result = goExamples();
                        }
                        else
                        {
                            if (url.contains("goAudio"))
                            {

                                // Each audio spelling strips only its own prefix: "goAudio:7" and
                                // "goaudio:7" both give "7".
                                String id_audio = url.replace("goAudio:", "");

                                result = goAudio(id_audio);
                            }

                            else if (url.contains("goaudio"))
                            {

                                String id_audio = url.replace("goaudio:", "");

                                result = goAudio(id_audio);
                            }

                            else if (url.contains("gojoke"))
                            {

                                String id_audio = url.replace("gojoke:", "");

                                result = goJoke(id_audio);
                            }

                            else
                            {
                                result = false;
                            }
                        }
                    }
                }
            }

        }

        return result;

    }//shouldOverride

    @Override
    protected boolean goPromo()
    {
        notifDialog.dismiss();

        Intent mainIntent = new Intent().setClass(mContext, BuyActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(mainIntent);


        return(true);
    }

    protected boolean goExamples()
    {
        notifDialog.dismiss();

        // Posting to the main looper runs the page change on the UI thread 500 ms later, rather
        // than inside this callback.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            public void run() {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(1, true); // true smooth scroll
                }
            }
        }, 500);

        return(true);
    }

    protected boolean goAudio(String id_audio)
    {

        notifDialog.dismiss();
        return(true);
    }//goAudio


    protected boolean goJoke(String id_audio)
    {

        notifDialog.dismiss();
        // Set before the delayed page switch is posted, so the id is already in place when the
        // pager moves.
        DataStore.joke_to_play = id_audio;

        //AL FINALIZAR EL DIALOGO. IR A FRAGMENT DE AUDIOS
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            public void run() {
                if (mViewPager != null) {
                    mViewPager.setCurrentItem(1, true); // true smooth scroll
                }
            }
        }, 500);

        return(true);
    }//goJoke



    @Override
    protected boolean goApp()
    {
        notifDialog.dismiss();
        return(true);
    }

    @Override
    protected boolean goLink()
    {
        notifDialog.dismiss();

        // mUrl is set only by shouldOverrideUrlLoading; if goLink runs without it, only the dialog
        // closes.
        if (mUrl != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(mUrl));
            mContext.startActivity(i);
        }
        return(true);
    }

}//MyWebViewClient

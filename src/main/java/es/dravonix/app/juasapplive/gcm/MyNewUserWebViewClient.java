/*
 * Intercepts link clicks inside a notification dialog's web view and turns special markers in the
 * URL into app actions. shouldOverrideUrlLoading tests the URL for each marker, in either of two
 * spellings, and calls the matching go method. Each go method defined here first dismisses the
 * notifDialog held by the superclass and returns true, so the web view does not load the URL. A
 * URL with no marker returns false and loads normally.
 */
package es.dravonix.app.juasapplive.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import es.zalridex.modumapi.dialog.RichNotificationWC;
import es.dravonix.app.juasapplive.BuyActivity;

public class MyNewUserWebViewClient extends RichNotificationWC {

    private Context mContext = null;
    private String mUrl = null;

    public MyNewUserWebViewClient(Context applicationContext)
    {
        mContext = applicationContext;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean result = false;

        Log.v("shouldOverride", "Url is:" + url);

        // Markers are tested in a fixed order by substring, so a URL holding both "goPromo" and
        // "goLink" is treated as a promo.
        if (url.contains("goPromo") || url.contains("gopromo")) {

            result = goPromo();

        } else {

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
                            if (url.contains("goAudio") || url.contains("goaudio"))
                            {
                                url = url.replace("goAudio:","");
                                // "goAudio:42" gives id_audio "42"; the id is passed on, but
                                // goAudio here only closes the dialog.
                                String id_audio = url.replace("goaudio:","");
                                result = goAudio(id_audio);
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
        // A context that is not an activity can only start an activity with NEW_TASK set.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(mainIntent);


        return(true);
    }

    protected boolean goExamples()
    {
        notifDialog.dismiss();

        return(true);
    }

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

        // mUrl is set only by shouldOverrideUrlLoading, so goLink reached any other way closes the
        // dialog and opens nothing.
        if (mUrl != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(mUrl));
            mContext.startActivity(i);
        }
        return(true);
    }//goLink

    protected boolean goAudio(String id_audio)
    {
        notifDialog.dismiss();
        return(true);
    }//goAudio

}//MyNewUserWebViewClient

/*
 * Specialises the library NotificationDialog and passes every constructor argument to it
 * unchanged. Its setAttributesVisibility closes the dialog when the content type contains
 * "text/plain". For a type containing "url/ext" it treats the dialog body as a URL, loads it into
 * the web view and shows the web view's layout. Any other type gets no change here.
 */
package es.dravonix.app.juasapplive.gcm;

import android.content.Context;
import android.view.View;

import es.zalridex.modumapi.dialog.NotificationDialog;
import es.zalridex.modumapi.dialog.RichNotificationWC;

public class MyNotificationdialog extends NotificationDialog {
    public MyNotificationdialog(Context context, int dialogStyle_id,
                                       String title, String body, String contentType,
                                       int        layout_dialog,
                                       int        dialog_webview_rl,
                                       int        dialog_text_rl,
                                       int        dialog_progress_rl,
                                       int        dialog_webview,
                                       int        dialog_title_tv,
                                       int        dialog_body_tv,
                                       int        dialog_btn,
                                       RichNotificationWC  webViewClient) {
        super(context, dialogStyle_id, title, body,contentType
                ,layout_dialog,
                dialog_webview_rl,
                dialog_text_rl,
                dialog_progress_rl,
                dialog_webview,
                dialog_title_tv,
                dialog_body_tv,
                dialog_btn,
                webViewClient);

    }

    @Override
    protected void setAttributesVisibility()
    {
        // "text/plain" is tested first, so a type holding both substrings closes the dialog rather
        // than loading a page.
        if (this.notContentType.contains("text/plain"))
        {

            this.dismiss();
        }
        else
        {
            if (this.notContentType.contains("url/ext"))
            {
                // The body string is used as the address to load, not shown as text.
                this.mWebView.loadUrl(this.dialogBody);
                this.mRelativeLayoutWebView.setVisibility(View.VISIBLE);
            }
        }

    }//setAttributesVisibility

}//MyNotificationdialog

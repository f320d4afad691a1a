/*
 * Specialises the library NotificationDialog for the new-user flow and passes every constructor
 * argument to it unchanged. Its setAttributesVisibility closes the dialog at once for content
 * types containing "text/plain" or "url/ext". It does nothing for any other type, so through this
 * override only those other types stay on screen.
 */
package es.dravonix.app.juasapplive.gcm;

import android.content.Context;

import es.zalridex.modumapi.dialog.NotificationDialog;
import es.zalridex.modumapi.dialog.RichNotificationWC;

public class MyNewUserNotificationdialog extends NotificationDialog {

    private Context mContext;

    public MyNewUserNotificationdialog(Context context, int dialogStyle_id,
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
        this.mContext = context;
    }

    @Override
    protected void setAttributesVisibility()
    {
        // The checks are substring matches, so a type such as "text/plain; charset=utf-8" also
        // takes this branch.
        if (this.notContentType.contains("text/plain"))
        {

            this.dismiss();
        }
        else
        {
            // MyNotificationdialog loads the body into its web view for this type; this override
            // closes the dialog instead.
            if (this.notContentType.contains("url/ext"))
            {
                this.dismiss();
            }
        }

    }//setAttributesVisibility

}//MyNewUserNotificationdialog

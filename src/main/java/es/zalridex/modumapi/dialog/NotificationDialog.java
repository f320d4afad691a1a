/*
 * An abstract Dialog assembled from layout and view ids passed in by the caller. Each long
 * constructor sets the content view, looks up the panels, text views, WebView and close button,
 * and installs a WebViewClient. It then stores the title, body and content type, calls
 * setAttributesVisibility and shows the dialog, so the dialog is already on screen when
 * construction returns. The content type decides whether the body appears as plain text or is
 * loaded as a URL in the WebView.
 */
package es.zalridex.modumapi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public abstract class NotificationDialog extends Dialog{
    
    /**
     * Lets the anonymous listeners reach this dialog. It is set by the long constructors and stays
     * null with the two-argument one.
     */
    private NotificationDialog mNotificationDialog;

    protected String dialogTitle;
    protected String dialogBody;
    protected String notContentType;
    
    protected WebView mWebView;
    protected TextView mTitle;
    protected TextView mBody;
    protected RelativeLayout mRelativeLayoutProgress;
    protected RelativeLayout mRelativeLayoutText;
    protected RelativeLayout mRelativeLayoutWebView;
    protected Button mButton;

    /**
     * Only applies the theme. No content view is set, and every view and data field stays null.
     */
    public NotificationDialog(Context context, int dialogStyle_id) {
         super(context, dialogStyle_id);
    }

    /**
     * Each id must name a view of the expected type inside layout_dialog. If findViewById returns
     * null, the calls that follow throw NullPointerException.
     */
    public NotificationDialog(Context context,
                              int dialogStyle_id,
                              String title,
                              String body,
                              String contentType,

                              int layout_dialog,
                              int dialog_webview_rl,
                              int dialog_text_rl,
                              int dialog_progress_rl,

                              int dialog_webview,
                              int dialog_title_tv,
                              int dialog_body_tv,
                              int dialog_btn) {

        super(context, dialogStyle_id);
        mNotificationDialog = this;
        //Dialog layout
        setContentView(layout_dialog);
        
        //Layouts
        mRelativeLayoutProgress = (RelativeLayout)findViewById(dialog_progress_rl);
        mRelativeLayoutWebView = (RelativeLayout)findViewById(dialog_webview_rl);
        mRelativeLayoutText = (RelativeLayout)findViewById(dialog_text_rl);
        
        //WebView        
        mWebView = (WebView)findViewById(dialog_webview);
        mWebView.setWebViewClient(new WebViewClient() {     // So we can prevent the opening of the native Browser
            @Override
            public void onPageFinished(WebView view, String url) {
                // The progress panel is hidden once any page finishes loading, including pages
                // reached by following links.
                super.onPageFinished(view, url);
                mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default WebViewClient returns false here, so links load inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        
        //Webview settings
        mWebView.getSettings().setJavaScriptEnabled(true);
        
        //Text
        mTitle = (TextView)findViewById(dialog_title_tv);
        mBody = (TextView)findViewById(dialog_body_tv);
        
        //Button
        mButton = (Button)findViewById(dialog_btn);
        mButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
               // Dismissing the dialog only hides it; no other action is attached to the button.
               mNotificationDialog.dismiss();
            }
        });
        
        //Data
        dialogTitle = title;
        dialogBody = body;
        notContentType = contentType;
        
        // Runs after the data fields are assigned, because it reads them. It is overridable, so an
        // override runs before the subclass constructor body, and so does show.
        setAttributesVisibility();
        show();
    }

    public NotificationDialog(Context context,
                               int dialogStyle_id,
                               String title,
                               String body,
                               String contentType,

                               int layout_dialog,
                               int dialog_webview_rl,
                               int dialog_text_rl,
                               int dialog_progress_rl,

                               int dialog_webview,
                               int dialog_title_tv,
                               int dialog_body_tv,
                               int dialog_btn,
                               RichNotificationWC webViewClient) {

        super(context, dialogStyle_id);

        mNotificationDialog = this;

        //Dialog layout
        setContentView(layout_dialog);

        //Layouts
        mRelativeLayoutProgress = (RelativeLayout)findViewById(dialog_progress_rl);
        mRelativeLayoutWebView = (RelativeLayout)findViewById(dialog_webview_rl);
        mRelativeLayoutText = (RelativeLayout)findViewById(dialog_text_rl);

        //WebView
        mWebView = (WebView)findViewById(dialog_webview);
        // Passes this dialog to the supplied client and installs that client. The onPageFinished
        // handler that hides the progress panel in the other constructor is not used here.
        webViewClient.setNotifDialog(mNotificationDialog);
        mWebView.setWebViewClient(webViewClient);

        //Webview settings
        mWebView.getSettings().setJavaScriptEnabled(true);

        //Text
        mTitle = (TextView)findViewById(dialog_title_tv);
        mBody = (TextView)findViewById(dialog_body_tv);

        //Button
        mButton = (Button)findViewById(dialog_btn);
        mButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mNotificationDialog.dismiss();
            }
        });

        //Data
        dialogTitle = title;
        dialogBody = body;
        notContentType = contentType;

        setAttributesVisibility();
        show();
    }

    /**
     * The two checks use contains, so a value such as "text/plain; charset=utf-8" counts as text.
     * A type that contains both markers is shown as text, one with neither leaves every panel
     * unchanged, and a null content type throws NullPointerException.
     */
    protected void setAttributesVisibility() {
        //text/plain
        if(notContentType.contains("text/plain")) {
            mTitle.setText(dialogTitle);
            mBody.setText(dialogBody);
            
            mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
            mRelativeLayoutText.setVisibility(View.VISIBLE);
        }
        //url
        else if(notContentType.contains("url/ext")) {
            // The body is used as the URL to load, and the progress panel stays visible until the
            // WebViewClient hides it.
            mWebView.loadUrl(dialogBody); //URL/dialogBody
            
            mRelativeLayoutWebView.setVisibility(View.VISIBLE);
        }
    }
}

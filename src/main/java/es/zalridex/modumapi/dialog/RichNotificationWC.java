package es.zalridex.modumapi.dialog;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of a notification dialog whose page carries action links. The app maps each
 * link to an action; goExit only closes the dialog.
 */
public abstract class RichNotificationWC extends WebViewClient {

    protected NotificationDialog notifDialog;

    public void setNotifDialog(NotificationDialog notifDialog) {
        this.notifDialog = notifDialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        notifDialog.mRelativeLayoutProgress.setVisibility(View.INVISIBLE);
    }

    protected abstract boolean goPromo();

    protected abstract boolean goApp();

    protected abstract boolean goLink();

    protected boolean goExit() {
        notifDialog.dismiss();
        return (true);
    }
}

package com.norvanix.fpwcsapi.session;

/**
 * Call status callbacks, one per status the gateway reports. They run on the session's own thread,
 * not on the UI thread.
 */
public interface CallStatusEvent {
    void onTrying(Call call);

    void onBusy(Call call);

    void onFailed(Call call);

    void onRing(Call call);

    void onHold(Call call);

    void onEstablished(Call call);

    void onFinished(Call call);
}

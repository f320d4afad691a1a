package com.norvanix.fpwcsapi.session;

import java.util.UUID;

/**
 * An outgoing audio call through the session's gateway. Its status follows what the gateway reports.
 */
public class Call {
    public enum DTMFType {
        INFO
    }

    private final String id = UUID.randomUUID().toString();
    private final Session session;
    private final CallOptions callOptions;
    private volatile String status;
    private volatile Boolean hasAudio;
    private CallStatusEvent callStatusEvent;

    Call(Session session, CallOptions callOptions) {
        this.session = session;
        this.callOptions = callOptions;
    }

    String getId() {
        return id;
    }

    public void on(CallStatusEvent callStatusEvent) {
        this.callStatusEvent = callStatusEvent;
    }

    public void call() {
        session.send("call", id, callOptions.getCallee());
    }

    /**
     * A call that already ended is left as it is.
     */
    public void hangup() {
        session.send("hangup", id);
    }

    public void sendDTMF(String dtmf, DTMFType type) {
        session.send("sendDtmf", id, dtmf, type);
    }

    /**
     * TRYING, RING, ESTABLISHED, HOLD, BUSY, FAILED or FINISHED; null until the gateway reports.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Null until the call is established, then true while audio flows and false once it ended.
     */
    public Boolean getHasAudio() {
        return hasAudio;
    }

    void onStatus(String status) {
        this.status = status;
        switch (status) {
            case "ESTABLISHED":
                hasAudio = true;
                break;
            case "BUSY":
            case "FAILED":
            case "FINISHED":
                if (hasAudio != null) {
                    hasAudio = false;
                }
                break;
        }
        if (callStatusEvent == null) {
            return;
        }
        switch (status) {
            case "TRYING":
                callStatusEvent.onTrying(this);
                break;
            case "RING":
                callStatusEvent.onRing(this);
                break;
            case "ESTABLISHED":
                callStatusEvent.onEstablished(this);
                break;
            case "HOLD":
                callStatusEvent.onHold(this);
                break;
            case "BUSY":
                callStatusEvent.onBusy(this);
                break;
            case "FAILED":
                callStatusEvent.onFailed(this);
                break;
            case "FINISHED":
                callStatusEvent.onFinished(this);
                break;
        }
    }
}

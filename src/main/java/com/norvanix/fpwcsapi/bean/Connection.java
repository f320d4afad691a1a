package com.norvanix.fpwcsapi.bean;

/**
 * The SIP account a session registers with the gateway, sent to it as JSON, and the state of that
 * session's connection.
 */
public class Connection {
    private String sipLogin;
    private String sipPassword;
    private String sipDomain;
    private String sipOutboundProxy;
    private Integer sipPort;
    private boolean sipRegisterRequired;
    private transient String status;

    public void setSipLogin(String sipLogin) {
        this.sipLogin = sipLogin;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public void setSipOutboundProxy(String sipOutboundProxy) {
        this.sipOutboundProxy = sipOutboundProxy;
    }

    public void setSipPort(Integer sipPort) {
        this.sipPort = sipPort;
    }

    public void setSipRegisterRequired(boolean sipRegisterRequired) {
        this.sipRegisterRequired = sipRegisterRequired;
    }

    /**
     * ESTABLISHED once the gateway accepted the connection, REGISTERED once the SIP account is
     * registered, DISCONNECTED after the WebSocket closed, FAILED when it could not be opened.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

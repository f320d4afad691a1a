/*
 * Holds the callee that an outgoing Call sends with its call command.
 */
package com.norvanix.fpwcsapi.session;

public class CallOptions {
    private final String callee;

    public CallOptions(String callee) {
        this.callee = callee;
    }

    public String getCallee() {
        return callee;
    }
}

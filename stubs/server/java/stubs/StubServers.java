package stubs;

import stubs.backend.BackendServer;
import stubs.gateway.GatewayServer;

/**
 * Stand-in servers: starts the backend and the WebRTC-to-SIP gateway stand-ins in this process,
 * once, for the tests and the start.
 */
public final class StubServers {

    private StubServers() {
    }

    public static void start() {
        BackendServer.start();
        GatewayServer.start();
    }
}

package com.garsadex.vpn.client.service.core;

/**
 * The gateway's address and port as the client reaches it.
 */
public class ServerEndpoint {
    private final String host;
    private final int port;

    public ServerEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getAddress() {
        return getHost();
    }

    public int getPort() {
        return port;
    }
}

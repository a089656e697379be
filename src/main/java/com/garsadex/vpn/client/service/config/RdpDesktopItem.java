/*
 * Holds one remote desktop host's settings as an immutable value. The constructor takes all twelve
 * values, and each getter returns one of them unchanged. Because every field is final, no instance
 * can change after it is built.
 */
package com.garsadex.vpn.client.service.config;

/**
 * A remote desktop host as a resource visit uses it: address, credentials and display options.
 */
public class RdpDesktopItem {
    private final String name;
    private final String ip;
    private final int port;
    private final String userName;
    private final String password;
    private final String domain;
    private final boolean autoResolution;
    private final int arSize;
    private final int width;
    private final int height;
    private final int bpp;
    private final boolean console;

    /**
     * Stores each argument in the field of the same name without any checks, so nulls, a zero or
     * negative port and any sizes are kept exactly as given. Callers must keep this argument
     * order: several neighbouring parameters share a type (width, height and bpp are all int), so
     * swapping two of them still compiles.
     */
    public RdpDesktopItem(String name, String ip, int port, String userName, String password,
            String domain, boolean autoResolution, int arSize, int width, int height, int bpp,
            boolean console) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.domain = domain;
        this.autoResolution = autoResolution;
        this.arSize = arSize;
        this.width = width;
        this.height = height;
        this.bpp = bpp;
        this.console = console;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    /** The password in clear text, or null when none is saved. */
    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isAutoResolution() {
        return autoResolution;
    }

    public int getArSize() {
        return arSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBpp() {
        return bpp;
    }

    public boolean isConsole() {
        return console;
    }
}

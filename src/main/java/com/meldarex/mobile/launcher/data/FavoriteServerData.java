/*
 * Holds one favourite server's address and port as public fields.
 */
package com.meldarex.mobile.launcher.data;

/** One favourite server's address. */
public class FavoriteServerData {
    public String ip;
    public int port;

    public FavoriteServerData(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }
}

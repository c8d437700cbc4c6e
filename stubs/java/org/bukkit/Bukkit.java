// Stand-in for the Bukkit API (no registry serves it): the server that the host hands in.
package org.bukkit;

public final class Bukkit {

    private static Server server;

    public static Server getServer() {
        return server;
    }

    public static void setServer(Server server) {
        // Bukkit refuses a second server; this replaces it.
        Bukkit.server = server;
    }
}

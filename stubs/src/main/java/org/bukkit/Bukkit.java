// Stand-in for the Bukkit API (see README.md): the static access to the running server.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static void setServer(Server running) {
        server = running;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    /** The online player of that name, case ignored, or null. */
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }
}

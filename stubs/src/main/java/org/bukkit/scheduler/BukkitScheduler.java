// Stand-in for the Bukkit API (see README.md).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread after delay ticks (20 a second); 0 or less: the next tick. */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}

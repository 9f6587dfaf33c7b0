// Stand-in for the Bukkit API (see README.md).
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    String getName();

    UUID getUniqueId();

    void kickPlayer(String message);
}

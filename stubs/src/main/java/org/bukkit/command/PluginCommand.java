// Stand-in for the Bukkit API (see README.md): a command that a plugin declares in plugin.yml.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    /** The executor is the declaring plugin until another is set. */
    public PluginCommand(String name, String usage, CommandExecutor plugin) {
        super(name, usage);
        this.executor = plugin;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}

// Stand-in for the Bukkit API (no registry serves it): a command of plugin.yml and its executor.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        // Null until set; Bukkit defaults to the owning plug-in.
        return executor;
    }
}

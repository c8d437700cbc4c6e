/*
 * Plugin entry point: on enable it binds the register command to a CommandRegister, then writes
 * the bundled default config.yml into the data folder if none is there yet.
 */
package io.ed.core;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    /**
     * Registers each given listener with the server's plugin manager under the given plugin.
     */
    public static void registerEvents(Plugin plugin, Listener... listeners) {
        for (Listener listener : listeners) {
            Bukkit.getServer().getPluginManager().registerEvents(listener, plugin);
        }
    }
    @Override
    public void onEnable() {

        // getCommand finds only commands declared in plugin.yml, so register must be listed there.
        this.getCommand("register").setExecutor(new CommandRegister(this));

        try {

            if (!getDataFolder().exists())
                getDataFolder().mkdirs();

            File file = new File(getDataFolder(), "config.yml");

            if (!file.exists()) {
                this.getLogger().info("Config.yml not found - creating.");
                this.saveDefaultConfig();
            } else {
                this.getLogger().info("Config.yml found - loading.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDisable() {

    }


}

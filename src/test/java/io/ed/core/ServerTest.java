package io.ed.core;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Runs the plug-in in the stand-in server, in a folder of its own, as players who log in and type. */
abstract class ServerTest {

    static final String ALEX_UUID = "0f3b6d2a-1c4e-4b7a-9d2e-5a6b7c8d9e01";
    static final String ALEX = "Alex " + ALEX_UUID;
    static final String BEA = "Bea 7c1e2f3a-4b5c-4d6e-8f70-112233445566";
    /**
     * A fourth word, op, makes the player an op.
     */
    static final String ADMIN = "Admin 11111111-2222-4333-8444-555555555555 op";

    @TempDir
    File root;
    StandInServer server;
    JavaPlugin plugin;

    StandInServer start() throws Exception {
        // A new server each time; root is a fresh temp folder for each test.
        server = new StandInServer(root);
        plugin = server.enable();
        return server;
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** What the player sees after logging in (name, uuid and maybe op) and typing the command. */
    List<String> as(String login, String command) {
        // Logging in before each command lets consecutive calls act as different players.
        server.type("login " + login);
        return server.type(command);
    }

    /** The message of config.yml under the key, as the plug-in sends it. */
    String say(String key) {
        return told(plugin.getConfig().getString(key));
    }

    /** A message behind the prefix, as the plug-in sends it. */
    String told(String message) {
        // Prefix and message are joined by a space, then & codes become colours.
        return ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("locale_prefix") + " " + message);
    }
}

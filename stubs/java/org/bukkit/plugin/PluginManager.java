// Stand-in for the Bukkit API (no registry serves it): keeps each listener against its plug-in.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Listener;

public class PluginManager {

    private final Map<Plugin, List<Listener>> listeners = new HashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws unless the plug-in is enabled.
        listeners.computeIfAbsent(plugin, p -> new ArrayList<>()).add(listener);
    }

    public List<Listener> getListeners(Plugin plugin) {
        return listeners.getOrDefault(plugin, List.of());
    }
}

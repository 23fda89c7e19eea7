// Stand-in for the Bukkit API, which no registry here serves: only the members that BraviRia and
// the stand-in server call.
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static final PluginManager pluginManager = new PluginManager();

    public static PluginManager getPluginManager() {
        return pluginManager;
    }
}

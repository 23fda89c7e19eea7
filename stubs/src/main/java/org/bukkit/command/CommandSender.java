// Stand-in for the Bukkit API, which no registry here serves: only the members that BraviRia and
// the stand-in server call.
package org.bukkit.command;

import java.util.HashSet;
import java.util.Set;

/** A player or the console. What it is sent is printed as "[name] text". */
public class CommandSender {
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private boolean op;

    public CommandSender(String name) {
        this.name = name;
    }

    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A permission given by addPermission, or any other while op, as for one no plug-in declares. */
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || op;
    }

    /** Stands in for a permissions plug-in. */
    public void addPermission(String permission) {
        permissions.add(permission);
    }
}

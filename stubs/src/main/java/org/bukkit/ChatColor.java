// Stand-in for the Bukkit API, which no registry here serves: only the members that BraviRia and
// the stand-in server call.
package org.bukkit;

/** The sixteen chat colours, in the order of their codes 0 to f. */
public enum ChatColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY,
    DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;

    /** The character that starts a colour code in chat text. */
    public static final char COLOR_CHAR = '\u00a7';

    @Override
    public String toString() {
        return COLOR_CHAR + Integer.toHexString(ordinal());
    }
}

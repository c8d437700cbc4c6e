// Stand-in for the Bukkit API (no registry serves it): only the colour-code translation.
package org.bukkit;

public final class ChatColor {

    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRr";

    /** Turns the given character, followed by a colour or format code, into the section sign and that code. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                // Bukkit also lowercases the code letter; this keeps it.
                chars[i] = '\u00A7';
            }
        }
        return new String(chars);
    }
}

// Stand-in for Minecraft's Component: chat text, literal or a translation key with arguments.
package net.minecraft.network.chat;

import java.util.Arrays;

public record Component(String text, boolean translatable, Object... args) {
    public static Component literal(String text) { return new Component(text, false); }

    public static Component translatable(String key, Object... args) { return new Component(key, true, args); }

    /** Without a language loaded, a translation reads as its key (and arguments). */
    public String getString() { return args.length == 0 ? text : text + Arrays.toString(args); }

    @Override
    public String toString() { return getString(); }
}

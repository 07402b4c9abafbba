// Stand-in for net.minecraft.util.FormattedCharSink (Minecraft 1.20.1): takes text one code point at a time.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** false stops the feeding */
    boolean accept(int index, Style style, int codePoint);
}

// Stand-in for net.minecraft.util.FormattedCharSequence (Minecraft 1.20.1): styled text that feeds a sink.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    /** forward: each code point of the text with its index */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}

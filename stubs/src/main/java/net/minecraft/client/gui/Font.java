// Stand-in for net.minecraft.client.gui.Font (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Every character is 6 pixels wide and a line is 9 pixels high. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** width(FormattedText) */
    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** width(FormattedCharSequence) */
    public int m_92724_(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return count[0] * CHAR_WIDTH;
    }

    /** plainSubstrByWidth: the longest start of the text that fits in maxWidth */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** split: the text broken at spaces into lines of at most maxWidth */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && m_92895_(candidate) > maxWidth) {
                    lines.add(FormattedCharSequence.m_13714_(line.toString(), Style.f_131099_));
                    line.setLength(0);
                    line.append(word);
                } else {
                    line.setLength(0);
                    line.append(candidate);
                }
            }
            lines.add(FormattedCharSequence.m_13714_(line.toString(), Style.f_131099_));
        }
        return lines;
    }
}

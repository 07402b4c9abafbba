// Stand-in for net.minecraft.network.chat.Style (Minecraft 1.20.1): colour and formats of a text; no effect on its string.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Holds only a named colour and five flags that are on or unset; the game's Style also keeps hex
 * colours, click and hover events, insertion and font, and can store a flag set to false.
 */
public final class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(ChatFormatting color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** The colour as a formatting, or null. */
    public ChatFormatting getColorFormatting() {
        return color;
    }

    /** isBold */
    public boolean m_131154_() { return bold == Boolean.TRUE; }

    /** isItalic */
    public boolean m_131161_() { return italic == Boolean.TRUE; }

    /** isUnderlined */
    public boolean m_131171_() { return underlined == Boolean.TRUE; }

    /** isStrikethrough */
    public boolean m_131168_() { return strikethrough == Boolean.TRUE; }

    /** isObfuscated */
    public boolean m_131176_() { return obfuscated == Boolean.TRUE; }

    /** applyFormat: a colour replaces the colour, a format is switched on, RESET clears all */
    public Style m_131157_(ChatFormatting f) {
        switch (f) {
            case RESET: return f_131099_;
            case BOLD: return new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC: return new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true);
            default: return new Style(f, bold, italic, underlined, strikethrough, obfuscated);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && s.color == color && Objects.equals(s.bold, bold) && Objects.equals(s.italic, italic)
                && Objects.equals(s.underlined, underlined) && Objects.equals(s.strikethrough, strikethrough)
                && Objects.equals(s.obfuscated, obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }
}

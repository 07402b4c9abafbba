// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents m_214077_() {
        return contents;
    }

    @Override
    public List<Component> m_7360_() {
        return siblings;
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    /** setStyle */
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        this.style = style.m_131157_(format);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof MutableComponent m && contents.equals(m.contents)
                && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        // Gives the plain text, unlike the game, whose toString lists contents, style and
        // siblings.
        return getString();
    }
}

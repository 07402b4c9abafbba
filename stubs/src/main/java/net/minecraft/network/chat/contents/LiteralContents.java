// Stand-in for net.minecraft.network.chat.contents.LiteralContents (Minecraft 1.20.1): a plain text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    @Override
    public String asText() {
        return text;
    }
}

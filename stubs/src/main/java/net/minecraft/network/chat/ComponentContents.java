// Stand-in for net.minecraft.network.chat.ComponentContents (Minecraft 1.20.1): the own text of a component, without siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** EMPTY */
    ComponentContents f_237124_ = () -> "";

    /** Stand-in helper: the text this part shows. */
    String asText();
}

// Stand-in for net.minecraft.network.chat.Component (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.network.chat;

public class Component {
    public static class Serializer {
    }
}

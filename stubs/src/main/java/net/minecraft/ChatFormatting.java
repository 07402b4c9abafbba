// Stand-in for net.minecraft.ChatFormatting (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft;

public class ChatFormatting {
}

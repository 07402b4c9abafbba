// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}

// Stand-in for net.minecraft.nbt.TagParser (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.nbt;

public class TagParser {
}

// Stand-in for net.minecraft.nbt.ListTag (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.nbt;

public class ListTag {
}

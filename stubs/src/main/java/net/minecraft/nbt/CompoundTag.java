// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.nbt;

public class CompoundTag {
}

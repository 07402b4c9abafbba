// Stand-in for net.minecraftforge.common.util.INBTSerializable (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}

// Stand-in for net.minecraft.world.entity.MoverType (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;
}

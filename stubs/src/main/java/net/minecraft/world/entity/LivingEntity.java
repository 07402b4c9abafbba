// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity;

public class LivingEntity {
    public static class Fallsounds {
    }
}

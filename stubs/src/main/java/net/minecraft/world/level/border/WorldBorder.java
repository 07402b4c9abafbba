// Stand-in for net.minecraft.world.level.border.WorldBorder (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.border;

public class WorldBorder {
}

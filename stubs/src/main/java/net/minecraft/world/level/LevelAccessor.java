// Stand-in for net.minecraft.world.level.LevelAccessor (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader, EntityGetter {
}

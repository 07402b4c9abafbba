// Stand-in for net.minecraft.world.level.LevelReader (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    /** isClientSide */
    boolean m_5776_();
}

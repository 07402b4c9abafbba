// Stand-in for net.minecraft.world.level.border.WorldBorder (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/**
 * With no setters, the border stays centred at 0,0 at full size, unlike the game's.
 */
public class WorldBorder {
    private static final double MAX_EXTENT = 2.9999984E7;

    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    /** getMinX */
    public double m_61955_() {
        return Math.max(centerX - size / 2.0, -MAX_EXTENT);
    }

    /** getMinZ */
    public double m_61956_() {
        return Math.max(centerZ - size / 2.0, -MAX_EXTENT);
    }

    /** getMaxX */
    public double m_61957_() {
        return Math.min(centerX + size / 2.0, MAX_EXTENT);
    }

    /** getMaxZ */
    public double m_61958_() {
        return Math.min(centerZ + size / 2.0, MAX_EXTENT);
    }

    /** isWithinBounds */
    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > m_61955_() && pos.m_123341_() < m_61957_()
                && pos.m_123343_() + 1 > m_61956_() && pos.m_123343_() < m_61958_();
    }
}

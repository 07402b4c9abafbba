// Stand-in for net.minecraft.world.phys.shapes.Shapes (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/**
 * Only full-cube and empty shapes, unlike Minecraft.
 */
public class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));
    private static final VoxelShape EMPTY = new VoxelShape(null);

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }
}

// Stand-in for net.minecraft.world.phys.shapes.VoxelShape (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    /** The shape's box, or null for the empty shape. */
    private final AABB box;

    VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean m_83281_() {
        return box == null;
    }
}

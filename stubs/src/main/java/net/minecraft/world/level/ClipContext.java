// Stand-in for net.minecraft.world.level.ClipContext (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    final Vec3 from;
    final Vec3 to;
    final ClipContext.Block block;
    final ClipContext.Fluid fluid;
    @Nullable
    final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    /**
     * These constants carry no shape getter or fluid test, unlike Minecraft, where each constant
     * picks the shapes or fluids a clip checks.
     */
    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDISTANCE_RESETTING
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER
    }
}

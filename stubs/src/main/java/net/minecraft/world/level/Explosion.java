// Stand-in for net.minecraft.world.level.Explosion (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A plain explosion: breakable blocks within the radius are removed (unless the interaction
 * keeps blocks), and every other entity within twice the radius is hurt less the farther it
 * is and pushed away from the centre.
 */
public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final BlockInteraction blockInteraction;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius,
                     boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    /** explode */
    public void m_46061_() {
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        for (Entity e : level.m_6249_(source, box, e -> true)) {
            double ex = e.m_20185_() - x;
            double ey = e.m_20186_() - y;
            double ez = e.m_20189_() - z;
            double dist = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (dist > reach) continue;
            double impact = 1.0 - dist / reach;
            // Damage falls linearly with distance and walls give no cover, unlike Minecraft, which
            // scales the impact by how much of the entity the blast can see and grows damage with
            // its square.
            e.m_6469_(level.m_269111_().m_269036_(source, source), (float) (impact * radius * 4.0));
            if (dist > 0.0) {
                e.m_5997_(ex / dist * impact, ey / dist * impact, ez / dist * impact);
            }
        }
        if (blockInteraction == BlockInteraction.KEEP) return;
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.m_274561_(x, y, z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos pos = centre.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    float hardness = state.m_60800_(level, pos);
                    // Hardness alone decides here and nothing drops, unlike Minecraft, whose rays
                    // weaken with each block's explosion resistance.
                    if (!state.m_60795_() && hardness >= 0.0F && hardness < 50.0F) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                    }
                }
            }
        }
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY
    }
}

// Stand-in for net.minecraft.world.entity.projectile.SpectralArrow (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Adds no Glowing on hit, unlike Minecraft's SpectralArrow.
 */
public class SpectralArrow extends AbstractArrow {
    public SpectralArrow(EntityType<? extends SpectralArrow> type, Level level) {
        super(type, level);
    }

    public SpectralArrow(Level level, LivingEntity shooter) {
        super(EntityType.f_20478_, shooter, level);
    }
}

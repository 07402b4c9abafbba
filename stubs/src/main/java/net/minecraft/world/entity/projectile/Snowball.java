// Stand-in for net.minecraft.world.entity.projectile.Snowball (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Overrides no hit; Minecraft's Snowball hurts blazes by 3.
 */
public class Snowball extends ThrowableItemProjectile {
    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    public Snowball(Level level, LivingEntity shooter) {
        super(EntityType.f_20477_, shooter, level);
    }
}

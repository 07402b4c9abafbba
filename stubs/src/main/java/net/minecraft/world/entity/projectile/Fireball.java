// Stand-in for net.minecraft.world.entity.projectile.Fireball (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's Fireball, no item stack is kept for display.
 */
public abstract class Fireball extends AbstractHurtingProjectile {
    public Fireball(EntityType<? extends Fireball> type, Level level) {
        super(type, level);
    }

    public Fireball(EntityType<? extends Fireball> type, LivingEntity shooter, double dx, double dy, double dz,
                    Level level) {
        super(type, shooter, dx, dy, dz, level);
    }
}

// Stand-in for net.minecraft.world.entity.projectile.ThrownEnderpearl (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * No teleport on landing, unlike Minecraft's ThrownEnderpearl.
 */
public class ThrownEnderpearl extends ThrowableItemProjectile {
    public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) {
        super(type, level);
    }

    public ThrownEnderpearl(Level level, LivingEntity shooter) {
        super(EntityType.f_20484_, shooter, level);
    }
}

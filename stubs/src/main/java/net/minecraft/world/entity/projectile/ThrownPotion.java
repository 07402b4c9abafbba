// Stand-in for net.minecraft.world.entity.projectile.ThrownPotion (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Applies no potion effects on landing, unlike Minecraft's ThrownPotion.
 */
public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        super(EntityType.f_20486_, shooter, level);
    }
}

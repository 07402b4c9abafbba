// Stand-in for net.minecraft.world.entity.projectile.ThrowableItemProjectile (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private ItemStack item = ItemStack.f_41583_;

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter,
                                      Level level) {
        super(type, shooter, level);
    }

    public void m_37446_(ItemStack stack) {
        // Keeps the whole copy, count included, in a plain field; Minecraft stores a one-item copy
        // in synced entity data.
        this.item = stack.m_41777_();
    }
}

// Stand-in for net.minecraft.world.entity.projectile.ThrownTrident (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    private ItemStack tridentItem = ItemStack.f_41583_;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
        m_36781_(8.0D);
    }

    public ThrownTrident(Level level, LivingEntity shooter, ItemStack stack) {
        super(EntityType.f_20487_, shooter, level);
        m_36781_(8.0D);
        // Only the copy is kept; Minecraft also records the stack's loyalty level and enchantment
        // glint for the client.
        this.tridentItem = stack.m_41777_();
    }
}

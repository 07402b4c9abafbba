// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Takes no registry access, unlike Minecraft's; each call below builds a new source, where
     * Minecraft returns one cached instance for fixed types such as drowning.
     */
    public DamageSources() {
    }

    private static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return new Holder.Reference<>(key, DamageTypes.VALUES.get(key));
    }

    private DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(holder(key));
    }

    private DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(holder(key), direct, causing);
    }

    public DamageSource m_269063_() {
        return source(DamageTypes.f_268722_);
    }

    public DamageSource m_269549_() {
        return source(DamageTypes.f_268468_);
    }

    public DamageSource m_269425_() {
        return source(DamageTypes.f_268515_);
    }

    public DamageSource m_269264_() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource m_287172_() {
        return source(DamageTypes.f_286979_);
    }

    public DamageSource m_269075_(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob, mob);
    }

    public DamageSource m_269285_(Entity source) {
        return source(DamageTypes.SONIC_BOOM, source, source);
    }

    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION,
                direct, causing);
    }
}

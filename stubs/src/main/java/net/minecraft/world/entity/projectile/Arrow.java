// Stand-in for net.minecraft.world.entity.projectile.Arrow (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity shooter) {
        super(EntityType.f_20548_, shooter, level);
    }

    public void m_36870_(MobEffectInstance effect) {
        effects.add(effect);
    }

    /** Hurts the entity and gives it the arrow's effects. */
    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        if (hit.m_82443_() instanceof LivingEntity living) {
            // Amplifier is always 0 here; Minecraft keeps each effect's amplifier and flags.
            for (MobEffectInstance effect : effects) living.m_147207_(new MobEffectInstance(effect.m_19544_(),
                    Math.max(effect.m_19557_() / 8, 1), 0), m_19749_());
        }
    }
}

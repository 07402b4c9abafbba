package morph;

import morph.mixin.RabbitHopAccessor;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Rabbit;

/**
 * Morph rabbit fake entity'si icin ziplama durumunu accessor uzerinden surer.
 */
public final class MorphRabbitHop {

    /** Hareket halinde baslatilan hop suresi (tick). */
    private static final int HOP_TICKS = 10;

    private MorphRabbitHop() {
    }

    /**
     * fake bir rabbit ise: hareket varken hop yoksa yeni hop baslatir,
     * hareket yokken hop durumunu sifirlar. Cast basarisiz olursa no-op.
     */
    public static void apply(LivingEntity fake, boolean moving) {
        if (fake == null) return;
        if (!(fake instanceof Rabbit rabbit)) return;
        // Besides being a Rabbit, the entity's type must equal EntityType.f_20517_. Otherwise
        // nothing changes.
        if (fake.m_6095_() != EntityType.f_20517_) return;

        RabbitHopAccessor acc;
        try {
            // If the rabbit does not implement RabbitHopAccessor, the cast fails and the method
            // returns without change.
            acc = (RabbitHopAccessor) rabbit;
        } catch (ClassCastException ex) {
            return;
        }

        try {
            if (moving) {
                // Sadece aktif bir hop yoksa baslat; devam eden hop resetlenmez.
                if (acc.morphsofpkg$getJumpDuration() <= 0) {
                    // A new hop runs for HOP_TICKS (10) ticks and counts from 0.
                    acc.morphsofpkg$setJumpDuration(HOP_TICKS);
                    acc.morphsofpkg$setJumpTicks(0);
                }
            } else if (acc.morphsofpkg$getJumpDuration() != 0 || acc.morphsofpkg$getJumpTicks() != 0) {
                // Hareket yoksa hop durumunu sifirla.
                acc.morphsofpkg$setJumpDuration(0);
                acc.morphsofpkg$setJumpTicks(0);
            }
        } catch (Throwable ignored) {
            // Accessor hatasi gorunumu bozmasin.
        }
    }
}

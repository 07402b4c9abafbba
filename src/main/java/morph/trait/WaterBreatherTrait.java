package morph.trait;

import morph.BeltRestrictions;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Trait for underwater breathing.
 */
public class WaterBreatherTrait implements MorphTrait {

    @Override
    public String getType() {
        return "water_breather";
    }

    @Override
    public void onTick(Player player) {
        // Belt: nefes/ıslanma kısıtı → Water Breathing + refill uygulanmaz.
        if (BeltRestrictions.blocksWater(player)) return;
        // Renewed every tick with a 220-tick duration, so the effect runs out about 11 seconds
        // after these conditions stop holding.
        if (player.m_20069_() && !player.m_9236_().f_46443_) {
            // Apply Water Breathing effect
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 220, 0, false, false, false));
            // Also refill air supply
            player.m_20301_(player.m_6062_());
        }
    }

    @Override
    public void onApply(Player player) {
        if (BeltRestrictions.blocksWater(player)) return; // belt takılıysa yetenek yok
        // Refills air once at apply time instead of waiting for the first qualifying tick.
        if (!player.m_9236_().f_46443_) {
            // Initial refill
            player.m_20301_(player.m_6062_());
        }
    }
}

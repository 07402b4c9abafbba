/*
 * Keeps a morph's night vision going by re-granting it through MorphAbilityHandler on each
 * server-side tick. Removing the trait strips the MobEffects.f_19611_ effect.
 */
package morph.trait;

import morph.MorphAbilityHandler;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Trait for night vision.
 */
public class NightVisionTrait implements MorphTrait {

    @Override
    public String getType() {
        return "night_vision";
    }

    @Override
    public void onTick(Player player) {
        if (!player.m_9236_().f_46443_) {
            MorphAbilityHandler.grantNightVision(player);
        }
    }

    @Override
    public void onRemove(Player player) {
        // Unlike the grant, this runs on whichever side calls it.
        player.m_21195_(MobEffects.f_19611_);
    }
}

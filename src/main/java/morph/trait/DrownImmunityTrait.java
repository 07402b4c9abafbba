package morph.trait;

import morph.BeltRestrictions;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Trait for drowning immunity.
 */
public class DrownImmunityTrait implements MorphTrait {

    @Override
    public String getType() {
        return "drown_immunity";
    }

    /**
     * True means the damage is blocked. The belt water check comes first, so it overrides both
     * tests below.
     */
    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        // Belt: nefes/ıslanma kısıtı olan forma belt takıldıysa drowning immunity etkisiz.
        if (BeltRestrictions.blocksWater(player)) return false;
        // Block drowning damage
        if (source.m_269533_(DamageTypeTags.f_268581_)) return true;
        // Fallback for drowning sources that lack the tag.
        return source.m_19385_().equals("drown");
    }
}

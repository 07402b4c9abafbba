package morph.trait;

import morph.BeltRestrictions;
import morph.MorphFireVisual;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Trait for fire immunity.
 */
public class FireImmunityTrait implements MorphTrait {

    @Override
    public String getType() {
        return "fire_immunity";
    }

    /**
     * Blocks by message id only. contains is case-sensitive, so inFire and onFire need their own
     * checks. The belt fire lock is applied in MorphTraitHandler.onDamage, not here.
     */
    @Override
    public boolean onDamage(Player player, DamageSource source, float amount) {
        final String msgId = source.m_19385_();
        return msgId.contains("fire") || msgId.equals("lava") ||
               msgId.equals("inFire") || msgId.equals("onFire") || msgId.equals("hotFloor");
    }

    @Override
    public void onApply(Player player) {
        // Belt: yanıcılık kısıtı varsa ateş bağışıklığı uygulanmaz.
        if (BeltRestrictions.blocksFire(player)) return;
        // Clear any fire visual on the server side
        if (!player.m_9236_().f_46443_) MorphFireVisual.clear(player);
    }

    @Override
    public void onTick(Player player) {
        // Runs every tick, so fire started after onApply is cleared as well.
        if (BeltRestrictions.blocksFire(player)) return;
        // The morph must never burn: if the player is on fire or in lava, clear it.
        if (player.m_6060_() || player.m_20094_() > 0 || player.m_20077_()) {
            MorphFireVisual.clear(player);
        }
    }
}

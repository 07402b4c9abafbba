package morph;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Server side of the B.A.T.M.A.N. mod's morphs. The checkout knows no per-mob rows of that mod
 * ({@link BatmanMorphPolicy}), so every path gets the mob's own melee through
 * {@link ModdedMobAbilityHelper#genericCreatureAttack}; the caller then sets the policy's
 * cooldown, and a press that hit nothing falls through to the other handlers.
 */
public final class BatmanMorphBridge {

    private BatmanMorphBridge() {
    }

    /** True when the ability ran; false off the server or when the morph is not a batman mob. */
    public static boolean serverAbility(Player player, String path) {
        if (player == null || path == null || player.m_9236_().m_5776_()) {
            return false;
        }
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        EntityType<?> morph = cap != null ? cap.getCurrentMorph() : null;
        ResourceLocation key = morph != null ? EntityType.m_20613_(morph) : null;
        if (key == null || !BatmanMorphPolicy.isBatman(key.m_135827_()) || !path.equals(key.m_135815_())) {
            return false;
        }
        return ModdedMobAbilityHelper.genericCreatureAttack(player);
    }
}

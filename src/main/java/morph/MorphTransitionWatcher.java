package morph;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

/**
 * Client side: notices morph changes of the players in the level that did not start a transition
 * themselves (a command, a plain state sync) and starts one from the form last seen. Runs each
 * client tick before MorphTransition.tickAll.
 */
public final class MorphTransitionWatcher {

    /** The form a player showed last tick. */
    private record Seen(EntityType<?> type, MorphVariant variant, PlayerMorphData player) {
        static Seen of(IMorphCapability cap) {
            return new Seen(cap.getCurrentMorph(), cap.getCurrentVariant(), cap.getCurrentPlayerMorph());
        }

        /** Same look: same type, same variant key, same player UUID. */
        boolean sameAs(Seen o) {
            return type == o.type
                    && Objects.equals(variant == null ? null : variant.getVariantKey(),
                            o.variant == null ? null : o.variant.getVariantKey())
                    && Objects.equals(player == null ? null : player.getPlayerUUID(),
                            o.player == null ? null : o.player.getPlayerUUID());
        }
    }

    private static final Map<UUID, Seen> LAST = new ConcurrentHashMap<>();

    private MorphTransitionWatcher() {}

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        for (Player player : mc.f_91073_.m_6907_()) {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) continue;
            UUID id = player.m_20148_();
            Seen now = Seen.of(cap);
            Seen before = LAST.put(id, now);
            // The first sighting only records; a running transition already animates the change.
            if (before == null || before.sameAs(now) || MorphTransition.isActive(id)) continue;
            if (before.player() != null) {
                MorphTransition.start(id, before.player());
            } else if (before.type() != null) {
                MorphTransition.start(id, before.type(), before.variant());
            } else {
                MorphTransition.start(id, new PlayerMorphData(id, player.m_36316_().getName()));
            }
        }
    }

    public static void clear(UUID playerId) {
        if (playerId != null) LAST.remove(playerId);
    }
}

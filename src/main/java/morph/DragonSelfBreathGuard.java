package morph;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Keeps a dragon morph's own breath off the player. The breath abilities fire through a dragon
 * (or breath owner) made for the purpose, which they {@link #mark} for the player; damage whose
 * source is that dragon, or a projectile it owns, is the player's own breath for a while after.
 * Gas-breathing species ({@link DragonMorphPolicy#selfGasSpecies}) are also spared their own gas
 * effects while a mark is active.
 */
public final class DragonSelfBreathGuard {

    private DragonSelfBreathGuard() {}

    /** How long a mark lasts after the breath, in level ticks: long enough for the gas to clear. */
    private static final long MARK_TICKS = 200L;
    /** Owner links followed from a projectile back to the dragon. */
    private static final int MAX_OWNER_HOPS = 3;

    /** Effects a gas cloud applies. */
    private static final Set<MobEffect> GAS_EFFECTS = Set.of(
            MobEffects.f_19614_, MobEffects.f_19604_, MobEffects.f_19610_);

    /** A marked dragon: whose breath it fires and until which level tick. */
    private record Mark(UUID player, long until) {}

    /** Marks by the dragon's UUID. */
    private static final Map<UUID, Mark> MARKS = new ConcurrentHashMap<>();
    /** Level tick until which each player's latest mark lasts. */
    private static final Map<UUID, Long> LAST_MARK_UNTIL = new ConcurrentHashMap<>();

    /** Records that the dragon (or breath owner) breathes for the player. */
    public static void mark(Player player, Entity dragonOrOwner) {
        if (player == null || dragonOrOwner == null || dragonOrOwner == player) return;
        long now = player.m_9236_().m_46467_();
        long until = now + MARK_TICKS;
        MARKS.values().removeIf(m -> m.until() <= now);
        LAST_MARK_UNTIL.values().removeIf(u -> u <= now);
        MARKS.put(dragonOrOwner.m_20148_(), new Mark(player.m_20148_(), until));
        LAST_MARK_UNTIL.put(player.m_20148_(), until);
    }

    /**
     * True when the source is a dragon marked for this player, or a projectile owned (directly or
     * through its owners) by one, and the mark has not run out.
     */
    public static boolean isOwnBreath(Player player, Entity source) {
        if (player == null || source == null || source == player) return false;
        long now = player.m_9236_().m_46467_();
        Entity e = source;
        for (int hop = 0; e != null && hop <= MAX_OWNER_HOPS; hop++) {
            Mark mark = MARKS.get(e.m_20148_());
            if (mark != null && mark.until() > now && mark.player().equals(player.m_20148_())) return true;
            e = e instanceof Projectile projectile ? projectile.m_19749_() : null;
            if (e == player) return false;
        }
        return false;
    }

    /**
     * True when a gas-breathing dragon morph that breathed recently would get a gas effect
     * (poison, nausea or blindness).
     */
    public static boolean blocksOwnGasEffect(Player player, MobEffectInstance effect) {
        if (player == null || effect == null || !GAS_EFFECTS.contains(effect.m_19544_())) return false;
        Long until = LAST_MARK_UNTIL.get(player.m_20148_());
        if (until == null || until <= player.m_9236_().m_46467_()) return false;
        try {
            EntityType<?> morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                    .map(IMorphCapability::getCurrentMorph).orElse(null);
            if (morph == null) return false;
            ResourceLocation key = EntityType.m_20613_(morph);
            return key != null && DragonMorphPolicy.selfGasSpecies(key.m_135827_(), key.m_135815_());
        } catch (Throwable t) {
            return false;
        }
    }
}

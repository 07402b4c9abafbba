package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * The siren morph's song charms the mobs it reaches: for the song's 10 seconds they give up any
 * attack on the siren and walk towards it, stopping close by, as sailors to a siren. Server side;
 * {@link ModdedMobAbilityHelper#sirenSong} charms, and the player tick steers.
 */
public final class SirenCharm {

    private SirenCharm() {}

    /** Charm length in level ticks, as long as the song's weakness. */
    private static final long CHARM_TICKS = 200L;
    /** Charmed mobs stop walking this close to the siren, in blocks. */
    private static final double STOP_DISTANCE = 2.5;
    /** Charmed mobs farther than this break free, in blocks. */
    private static final double BREAK_DISTANCE = 32.0;
    /** Walking speed factor of a charmed mob. */
    private static final double WALK_SPEED = 1.0;

    /** A charmed mob and the level tick its charm ends. */
    private record Charmed(LivingEntity mob, long until) {}

    /** Charmed mobs per siren player. */
    private static final Map<UUID, List<Charmed>> CHARMED = new ConcurrentHashMap<>();

    /** Charms the targets for the player; later songs renew the charm. */
    public static void charm(Player player, List<LivingEntity> targets) {
        if (player == null || targets == null || player.m_9236_().f_46443_) return;
        long now = player.m_9236_().m_46467_();
        long until = now + CHARM_TICKS;
        // Sirens that left keep no entries once all their charms ran out.
        CHARMED.values().removeIf(old -> old.stream().allMatch(c -> c.until() <= now));
        List<Charmed> list = new ArrayList<>();
        for (LivingEntity t : targets) {
            if (t != null && t != player && t.m_6084_() && !(t instanceof Player)) list.add(new Charmed(t, until));
        }
        if (list.isEmpty()) return;
        CHARMED.compute(player.m_20148_(), (id, old) -> {
            List<Charmed> merged = new ArrayList<>(list);
            if (old != null) {
                for (Charmed c : old) {
                    if (list.stream().noneMatch(n -> n.mob() == c.mob())) merged.add(c);
                }
            }
            return merged;
        });
    }

    /**
     * Player tick (both sides; only the server acts): drops charms that ran out or whose mob died,
     * left or wandered too far, and steers the rest towards the siren.
     */
    public static void tick(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        List<Charmed> list = CHARMED.get(player.m_20148_());
        if (list == null) return;
        if (!player.m_6084_()) {
            CHARMED.remove(player.m_20148_());
            return;
        }
        long now = player.m_9236_().m_46467_();
        List<Charmed> keep = new ArrayList<>();
        for (Charmed c : list) {
            LivingEntity mob = c.mob();
            if (c.until() <= now || !mob.m_6084_() || mob.m_213877_() || mob.m_9236_() != player.m_9236_()
                    || mob.m_20280_(player) > BREAK_DISTANCE * BREAK_DISTANCE) continue;
            keep.add(c);
            if (!(mob instanceof Mob m)) continue;
            if (m.m_5448_() == player) m.m_6710_(null);
            if (m.m_20280_(player) > STOP_DISTANCE * STOP_DISTANCE) {
                m.m_21573_().m_5624_(player, WALK_SPEED);
            } else {
                m.m_21573_().m_26573_();
            }
        }
        if (keep.isEmpty()) {
            CHARMED.remove(player.m_20148_());
        } else {
            CHARMED.put(player.m_20148_(), keep);
        }
    }
}

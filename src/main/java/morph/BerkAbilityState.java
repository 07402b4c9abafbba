package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player timers of the sustained Dragons of Berk abilities (aura, thunderstorm), their
 * cooldowns, and the tail-spike volley. All ticks are the player's tick count.
 *
 * <p>The server side drives the ability ({@code ModdedMobAbilityHelper}); the client keeps a
 * mirror for the HUD, toggled by the local key press. In single player both sides share this
 * class, so the mirror has maps of its own.</p>
 */
public final class BerkAbilityState {

    private BerkAbilityState() {
    }

    /** A running sustained ability: its species and the tick it ends. */
    private static final class Timer {
        final String species;
        final int endTick;

        Timer(String species, int endTick) {
            this.species = species;
            this.endTick = endTick;
        }
    }

    /** One side's timers: running abilities and the cooldown end tick per species. */
    private static final class Timers {
        final Map<UUID, Timer> running = new ConcurrentHashMap<>();
        final Map<UUID, Map<String, Integer>> cooldowns = new ConcurrentHashMap<>();

        boolean active(UUID id, String species, int now) {
            Timer t = running.get(id);
            return t != null && now < t.endTick && t.species.equals(DragonMorphPolicy.speciesOf(species));
        }

        boolean onCooldown(UUID id, String species, int now) {
            return cooldownLeft(id, species, now) > 0;
        }

        int cooldownLeft(UUID id, String species, int now) {
            Map<String, Integer> bySpecies = cooldowns.get(id);
            if (bySpecies == null) return 0;
            Integer until = bySpecies.get(DragonMorphPolicy.speciesOf(species));
            return until == null ? 0 : Math.max(0, until - now);
        }

        void start(UUID id, String species, int durationTicks, int now) {
            running.put(id, new Timer(DragonMorphPolicy.speciesOf(species), now + Math.max(0, durationTicks)));
        }

        /** Ends the running ability (if any) and starts the species' cooldown. */
        void closeWithCooldown(UUID id, String species, int cooldownSeconds, int now) {
            running.remove(id);
            if (species == null || cooldownSeconds <= 0) return;
            cooldowns.computeIfAbsent(id, k -> new ConcurrentHashMap<>())
                    .put(DragonMorphPolicy.speciesOf(species), now + cooldownSeconds * 20);
        }

        int remaining(UUID id, int now) {
            Timer t = running.get(id);
            return t == null ? 0 : Math.max(0, t.endTick - now);
        }
    }

    private static final Timers SERVER = new Timers();
    private static final Timers MIRROR = new Timers();

    /** Ticks since the last sustained step, per player. */
    private static final Map<UUID, Integer> STEP = new ConcurrentHashMap<>();

    /** A pending volley: shots left, ticks between shots and the tick the next one is due. */
    private static final class Volley {
        int remaining;
        final int interval;
        int nextTick;

        Volley(int remaining, int interval, int nextTick) {
            this.remaining = remaining;
            this.interval = interval;
            this.nextTick = nextTick;
        }
    }

    private static final Map<UUID, Volley> VOLLEYS = new ConcurrentHashMap<>();

    // ----- server -----

    public static boolean active(UUID id, String species, int now) {
        return id != null && species != null && SERVER.active(id, species, now);
    }

    public static boolean onCooldown(UUID id, String species, int now) {
        return id != null && species != null && SERVER.onCooldown(id, species, now);
    }

    /** Starts the ability for {@code durationTicks}; the step counter starts over. */
    public static void start(UUID id, String species, int durationTicks, int now) {
        if (id == null || species == null) return;
        SERVER.start(id, species, durationTicks, now);
        STEP.remove(id);
    }

    /** Ends the running ability without a cooldown. */
    public static void stop(UUID id) {
        if (id == null) return;
        SERVER.running.remove(id);
        STEP.remove(id);
    }

    /** Ends the running ability and puts the species on cooldown. */
    public static void closeWithCooldown(UUID id, String species, int cooldownSeconds, int now) {
        if (id == null) return;
        SERVER.closeWithCooldown(id, species, cooldownSeconds, now);
        STEP.remove(id);
    }

    /** The species whose ability is running, or null when none is (an expired one counts as none). */
    public static String activeSpecies(UUID id, int now) {
        if (id == null) return null;
        Timer t = SERVER.running.get(id);
        return t != null && now < t.endTick ? t.species : null;
    }

    /** True when an ability ran out and has not been closed yet. */
    public static boolean justExpired(UUID id, int now) {
        if (id == null) return false;
        Timer t = SERVER.running.get(id);
        return t != null && now >= t.endTick;
    }

    /** Species of the ability still stored (running or expired), or null. */
    public static String pendingSpecies(UUID id) {
        if (id == null) return null;
        Timer t = SERVER.running.get(id);
        return t == null ? null : t.species;
    }

    /** Counts calls and answers true on every {@code everyTicks}-th one. */
    public static boolean stepDue(UUID id, int everyTicks) {
        if (id == null) return false;
        int n = STEP.merge(id, 1, Integer::sum);
        if (n >= Math.max(1, everyTicks)) {
            STEP.put(id, 0);
            return true;
        }
        return false;
    }

    /** Queues {@code remainingShots} more shots, the first one {@code intervalTicks} from now. */
    public static void startVolley(UUID id, int remainingShots, int intervalTicks, int now) {
        if (id == null) return;
        if (remainingShots <= 0) {
            VOLLEYS.remove(id);
            return;
        }
        int interval = Math.max(1, intervalTicks);
        VOLLEYS.put(id, new Volley(remainingShots, interval, now + interval));
    }

    public static boolean volleyPending(UUID id) {
        Volley v = id == null ? null : VOLLEYS.get(id);
        return v != null && v.remaining > 0;
    }

    /** True when the next shot is due; it is counted off then, and the volley ends after its last shot. */
    public static boolean volleyDue(UUID id, int now) {
        Volley v = id == null ? null : VOLLEYS.get(id);
        if (v == null || v.remaining <= 0 || now < v.nextTick) return false;
        v.remaining--;
        v.nextTick = now + v.interval;
        if (v.remaining <= 0) VOLLEYS.remove(id);
        return true;
    }

    public static void forgetVolley(UUID id) {
        if (id != null) VOLLEYS.remove(id);
    }

    // ----- client mirror -----

    /**
     * Follows the current morph: a running mirrored ability of another species (or of no morph)
     * is closed with its cooldown, as the server does.
     */
    public static void mirrorTick(UUID id, String speciesOrNull, int now) {
        if (id == null) return;
        Timer t = MIRROR.running.get(id);
        if (t == null) return;
        if (speciesOrNull == null || !t.species.equals(DragonMorphPolicy.speciesOf(speciesOrNull))) {
            MIRROR.closeWithCooldown(id, t.species, DragonMorphPolicy.berkSustainedCooldownSeconds(t.species), now);
        }
    }

    public static boolean mirrorActive(UUID id, String species, int now) {
        return id != null && species != null && MIRROR.active(id, species, now);
    }

    public static boolean mirrorOnCooldown(UUID id, String species, int now) {
        return id != null && species != null && MIRROR.onCooldown(id, species, now);
    }

    public static void mirrorStart(UUID id, String species, int durationTicks, int now) {
        if (id == null || species == null) return;
        MIRROR.start(id, species, durationTicks, now);
    }

    public static void mirrorCloseWithCooldown(UUID id, String species, int cooldownSeconds, int now) {
        if (id == null) return;
        MIRROR.closeWithCooldown(id, species, cooldownSeconds, now);
    }

    /** Closes a mirrored ability that ran out, starting its cooldown. */
    public static void mirrorExpire(UUID id, int now) {
        if (id == null) return;
        Timer t = MIRROR.running.get(id);
        if (t != null && now >= t.endTick) {
            MIRROR.closeWithCooldown(id, t.species, DragonMorphPolicy.berkSustainedCooldownSeconds(t.species), now);
        }
    }

    /** Ticks left of the mirrored running ability; 0 when none. */
    public static int mirrorRemainingTicks(UUID id, int now) {
        return id == null ? 0 : MIRROR.remaining(id, now);
    }

    public static int mirrorCooldownRemainingTicks(UUID id, String species, int now) {
        if (id == null || species == null) return 0;
        return MIRROR.cooldownLeft(id, species, now);
    }
}

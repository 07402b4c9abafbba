package morph;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hold-to-charge shots of the Dragons of Berk charge species.
 *
 * <p>A species fires a series of {@link DragonMorphPolicy#berkShotAllowance} shots. Every shot
 * restarts a {@link DragonMorphPolicy#BERK_SHOT_RECHARGE_SECONDS} second wait, and when the wait
 * runs out the whole series is back. An empty series therefore always waits the full 15 seconds.
 * A longer hold charges the shot: the ratio runs from {@link DragonMorphPolicy#BERK_CHARGE_MIN_RATIO}
 * to 1 over {@link DragonMorphPolicy#BERK_CHARGE_HOLD_TICKS} ticks.</p>
 *
 * <p>The server keeps the authoritative series and the pending release sent by the client. The
 * client keeps its own hold timer and a mirror of the series for the HUD; in single player both
 * sides share this class, so the two sets of maps are kept apart.</p>
 */
public final class BerkChargeState {

    private BerkChargeState() {
    }

    /** One series: the species it belongs to, shots left and the time (ms) the series refills. */
    private static final class Series {
        final String species;
        int shots;
        long refillAt;

        Series(String species, int shots) {
            this.species = species;
            this.shots = shots;
        }
    }

    private static final Map<UUID, Series> SERVER = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> PENDING_RELEASE = new ConcurrentHashMap<>();

    private static final Map<UUID, Series> MIRROR = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> HOLD_START = new ConcurrentHashMap<>();

    private static long recharge() {
        return DragonMorphPolicy.BERK_SHOT_RECHARGE_SECONDS * 1000L;
    }

    private static int allowance(String species) {
        return Math.max(1, DragonMorphPolicy.berkShotAllowance(species));
    }

    /** The series of the player for this species; a new full one when none or another species is stored. */
    private static Series series(Map<UUID, Series> map, UUID id, String species) {
        String sp = DragonMorphPolicy.speciesOf(species);
        Series s = map.get(id);
        if (s == null || !s.species.equals(sp)) {
            s = new Series(sp, allowance(sp));
            map.put(id, s);
        }
        return s;
    }

    private static void refill(Series s) {
        if (s.refillAt > 0L && System.currentTimeMillis() >= s.refillAt) {
            s.shots = allowance(s.species);
            s.refillAt = 0L;
        }
    }

    private static int consume(Series s) {
        if (s.shots > 0) s.shots--;
        s.refillAt = System.currentTimeMillis() + recharge();
        return s.shots;
    }

    private static long remaining(Map<UUID, Series> map, UUID id) {
        Series s = map.get(id);
        if (s == null || s.refillAt <= 0L) return 0L;
        return Math.max(0L, s.refillAt - System.currentTimeMillis());
    }

    // ----- server -----

    /** Records a release from the client with the ticks the key was held; replaces an older one. */
    public static void setPendingRelease(UUID id, int holdTicks) {
        if (id == null) return;
        PENDING_RELEASE.put(id, Math.max(0, holdTicks));
    }

    /** Takes the pending release: its hold ticks, or -1 when there is none. */
    public static int takeRelease(UUID id) {
        if (id == null) return -1;
        Integer held = PENDING_RELEASE.remove(id);
        return held == null ? -1 : held;
    }

    public static void discardRelease(UUID id) {
        if (id != null) PENDING_RELEASE.remove(id);
    }

    /** Gives the whole series back once its wait has run out. */
    public static void refillIfReady(UUID id, String species) {
        if (id == null || species == null) return;
        refill(series(SERVER, id, species));
    }

    /** True while the series has a shot left. */
    public static boolean canFire(UUID id, String species) {
        if (id == null || species == null) return false;
        return series(SERVER, id, species).shots > 0;
    }

    /** Milliseconds until the series refills; 0 when nothing is waiting. */
    public static long regenRemaining(UUID id) {
        return id == null ? 0L : remaining(SERVER, id);
    }

    /** Spends one shot, restarts the refill wait and returns the shots left. */
    public static int consumeShot(UUID id, String species) {
        if (id == null || species == null) return 0;
        return consume(series(SERVER, id, species));
    }

    // ----- shared -----

    /** Hold ticks as a share of a full charge, 0..1. */
    public static float chargeFill(int heldTicks) {
        if (heldTicks <= 0) return 0f;
        return Math.min(1f, (float) heldTicks / DragonMorphPolicy.BERK_CHARGE_HOLD_TICKS);
    }

    /** Shot strength: the minimum ratio for a tap, rising to 1 at a full charge. */
    public static float chargeRatio(int heldTicks) {
        float min = DragonMorphPolicy.BERK_CHARGE_MIN_RATIO;
        return min + (1f - min) * chargeFill(heldTicks);
    }

    // ----- client -----

    public static void beginHold(UUID id, int now) {
        if (id != null) HOLD_START.put(id, now);
    }

    /** Ends the hold and returns its length in ticks (0 when no hold was running). */
    public static int endHold(UUID id, int now) {
        if (id == null) return 0;
        Integer start = HOLD_START.remove(id);
        return start == null ? 0 : Math.max(0, now - start);
    }

    /** Ticks the key has been held so far; 0 when not holding. */
    public static int holdTicks(UUID id, int now) {
        if (id == null) return 0;
        Integer start = HOLD_START.get(id);
        return start == null ? 0 : Math.max(0, now - start);
    }

    public static int mirrorShotsLeft(UUID id, String species) {
        if (id == null || species == null) return 0;
        return series(MIRROR, id, species).shots;
    }

    public static void mirrorConsumeShot(UUID id, String species) {
        if (id == null || species == null) return;
        consume(series(MIRROR, id, species));
    }

    public static void mirrorRefillIfReady(UUID id, String species) {
        if (id == null || species == null) return;
        refill(series(MIRROR, id, species));
    }

    public static long mirrorRegenRemaining(UUID id) {
        return id == null ? 0L : remaining(MIRROR, id);
    }

    /** True when the mirrored series is empty and waiting to refill. */
    public static boolean mirrorOnSeriesCooldown(UUID id, String species) {
        return mirrorShotsLeft(id, species) <= 0;
    }

    /** Shots waiting to come back with the next refill; 0 when the series is full. */
    public static int mirrorRegenPending(UUID id, String species) {
        if (id == null || species == null) return 0;
        Series s = series(MIRROR, id, species);
        if (s.refillAt <= 0L) return 0;
        return Math.max(0, allowance(s.species) - s.shots);
    }
}

package morph.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pure rules for the Mutant Monsters morphs ({@link MutantMorphHandler}): which paths are mutants,
 * timing windows, damage and knockback curves, the held-block slots of the mutant enderman and
 * the geometry of the seismic strip and aimed teleport. No Minecraft imports; every tick value is
 * an {@code int} tick count of the same clock as its partner argument.
 */
public final class MutantMorphPolicy {

    private MutantMorphPolicy() {}

    /** The mutant enderman holds at most this many blocks (one per arm). */
    public static final int HELD_SLOTS = 4;
    /** Points the dust fallback draws along the seismic strip. */
    private static final int STRIP_POINTS = 24;
    /** Step between two samples of the aimed-teleport ray, in blocks. */
    private static final double AIM_STEP = 0.5;
    /** Radius of the mutant zombie's seismic wave, in blocks. */
    private static final double SEISMIC_RADIUS = 6.0;

    // ─── identity ──────────────────────────────────────────────────────

    /** Paths of the morphs with mutant abilities; null is not a mutant. */
    public static boolean isMutant(String path) {
        if (path == null) return false;
        return switch (path) {
            case "mutant_zombie", "mutant_creeper", "mutant_skeleton", "mutant_snow_golem",
                 "mutant_enderman", "spider_pig" -> true;
            default -> false;
        };
    }

    /**
     * The morphs that pick up, hold and throw blocks. Only the mutant enderman has the arms for it;
     * its endersoul clone is handled on its own path.
     */
    public static boolean isEndermanFamily(String path) {
        return "mutant_enderman".equals(path);
    }

    // ─── downed / revive (mutant zombie) ───────────────────────────────

    /** Still downed while the current tick is before the stored end. */
    public static boolean isIncapacitated(int end, int now) {
        return now < end;
    }

    /** Ticks of the downed window left, never negative. */
    public static int downedTicksLeft(int end, int now) {
        return Math.max(0, end - now);
    }

    /** Slowness amplifier while downed: V, which all but stops walking. */
    public static int downedSlownessLevel() {
        return 4;
    }

    /** Blindness length for the given remaining ticks; at least one tick. */
    public static int downedBlindnessTicks(int remaining) {
        return Math.max(1, remaining);
    }

    /** A downed player takes no damage. */
    public static boolean downedImmune(boolean downed) {
        return downed;
    }

    /** A revive is left while fewer than {@code max} were used. */
    public static boolean canRevive(int used, int max) {
        return used < max;
    }

    // ─── death sequence ────────────────────────────────────────────────

    /** Morphs that play a death sequence before dying: the ones with a positive wait. */
    public static boolean deathSequence(String path) {
        return deathWaitTicks(path) > 0;
    }

    /**
     * Length of the death sequence: the mutant creeper charges for 3 seconds before it blows up,
     * the mutant enderman breaks apart over 5 seconds. Every other path has none (0).
     */
    public static int deathWaitTicks(String path) {
        if (path == null) return 0;
        return switch (path) {
            case "mutant_creeper" -> 60;
            case "mutant_enderman" -> 100;
            default -> 0;
        };
    }

    /** The sequence keeps holding the player until the level time reaches its end. */
    public static boolean deathWaiting(int now, int end) {
        return now < end;
    }

    /** Shake offset of the dying creeper from a random 0..999: up to 0.1 block either way. */
    public static double deathShakeOffset(int rand1000) {
        return (rand1000 / 1000.0 - 0.5) * 0.2;
    }

    /**
     * Endersoul fragments to spawn on this tick of the enderman's death: one to three every 10
     * ticks during the first 60 ticks (about as many as the 14 of a plain death), none after.
     */
    public static int deathFragmentCount(int elapsed, int rand3) {
        if (elapsed < 0 || elapsed >= 60 || elapsed % 10 != 0) return 0;
        return 1 + Math.max(0, rand3);
    }

    /**
     * The dying player pulls entities within {@code radius}, except those already within a block,
     * which would only jitter on top of it.
     */
    public static boolean deathPullApplies(double distSq, double radius) {
        return distSq > 1.0 && distSq <= radius * radius;
    }

    // ─── grab / throw / slam / tele-smash ──────────────────────────────

    /** The grabbed victim is thrown once the throw tick is reached. */
    public static boolean throwDue(int now, int at) {
        return now >= at;
    }

    /** The slam keeps pushing the victim down until the stored tick. */
    public static boolean slamActive(int now, int until) {
        return now < until;
    }

    /**
     * A grab candidate is taken when it is no ally, no own pet and closer than the best so far.
     */
    public static boolean grabAllowed(boolean ally, boolean ownPet, boolean closer) {
        return !ally && !ownPet && closer;
    }

    /** The tele-smash fires once its tick is reached. */
    public static boolean telesmashDue(int now, int at) {
        return now >= at;
    }

    /** Extra lift of the tele-smashed victim: players one block, mobs two, so they drop hard. */
    public static double telesmashUp(boolean isPlayer) {
        return isPlayer ? 1.0 : 2.0;
    }

    /** The tele-smash grabs only a target that exists and is within reach. */
    public static boolean telesmashGrabs(boolean hasTarget, boolean inRange) {
        return hasTarget && inRange;
    }

    /** Nausea on the tele-smashed victim: 5 seconds plus a random 0..159 ticks. */
    public static int telesmashNauseaTicks(int rand160) {
        return 100 + Math.max(0, rand160);
    }

    // ─── endersoul clones ──────────────────────────────────────────────

    /** A clone teleports to its target when it lost sight of it or is more than 10 blocks away. */
    public static boolean cloneShouldTeleport(double dist, boolean canSee) {
        return !canSee || dist > 10.0;
    }

    /**
     * A spot 2 to 5 blocks around the target, at a random angle, up to 2 blocks above its feet.
     *
     * @param r1 random 0..1 for the angle
     * @param r2 random 0..1 for the distance
     * @param r5 random 0..4 for the height, in half blocks
     * @return {x, y, z}
     */
    public static double[] cloneTeleportTarget(double x, double y, double z, double r1, double r2, int r5) {
        double angle = r1 * Math.PI * 2.0;
        double dist = 2.0 + r2 * 3.0;
        return new double[]{x + Math.cos(angle) * dist, y + Math.max(0, r5) * 0.5, z + Math.sin(angle) * dist};
    }

    // ─── melee / seismic wave ──────────────────────────────────────────

    /** Melee damage from the attack attribute (2 when it is missing); a heavy blow deals half again. */
    public static float meleeDamage(float attack, boolean heavy) {
        float base = attack > 0f ? attack : 2.0f;
        return heavy ? base * 1.5f : base;
    }

    /** Knockback strength 0.6 to 1.0 from a random 0..1; a heavy blow half again. */
    public static double meleeKnockback(boolean heavy, double rand) {
        double kb = 0.6 + rand * 0.4;
        return heavy ? kb * 1.5 : kb;
    }

    /** The wave spares the player's own tamed pets and the player. */
    public static boolean seismicAffects(boolean tamedAlly, boolean self) {
        return !tamedAlly && !self;
    }

    /** Wave damage: 8 at the centre falling off to 1 at the edge, 0 beyond the radius. */
    public static float seismicDamage(double dist) {
        if (dist > SEISMIC_RADIUS) return 0f;
        return (float) Math.max(1.0, 8.0 * (1.0 - dist / SEISMIC_RADIUS));
    }

    /** Wave knockback: 1.2 at the centre falling off to 0.3 at the edge. */
    public static double seismicKnockback(double dist) {
        double t = Math.min(Math.max(dist, 0.0), SEISMIC_RADIUS) / SEISMIC_RADIUS;
        return 0.3 + 0.9 * (1.0 - t);
    }

    /**
     * Block end of a strip of {@code length} blocks from (x1, z1) along the flat look direction;
     * the start itself when the look has no flat part.
     *
     * @return {x2, z2}
     */
    public static int[] seismicStripEnd(int x1, int z1, double lookX, double lookZ, double length) {
        double len = Math.sqrt(lookX * lookX + lookZ * lookZ);
        if (len < 1.0e-6) return new int[]{x1, z1};
        return new int[]{x1 + (int) Math.round(lookX / len * length), z1 + (int) Math.round(lookZ / len * length)};
    }

    /** X of point {@code i} of the strip, on block centres from the start to the end. */
    public static double seismicStripX(int i, int x1, int x2) {
        return x1 + 0.5 + (x2 - x1) * stripT(i);
    }

    /** Z of point {@code i} of the strip, on block centres from the start to the end. */
    public static double seismicStripZ(int i, int z1, int z2) {
        return z1 + 0.5 + (z2 - z1) * stripT(i);
    }

    private static double stripT(int i) {
        return Math.max(0, Math.min(STRIP_POINTS - 1, i)) / (double) (STRIP_POINTS - 1);
    }

    // ─── held blocks (mutant enderman) ─────────────────────────────────

    /**
     * A fresh {@link #HELD_SLOTS}-slot array holding the stored block-state ids; 0 is an empty
     * slot. Extra stored entries are dropped; null gives all empty slots.
     */
    public static int[] normalizeHeldSlots(int[] stored) {
        int[] out = new int[HELD_SLOTS];
        if (stored != null) {
            System.arraycopy(stored, 0, out, 0, Math.min(HELD_SLOTS, stored.length));
        }
        return out;
    }

    /** Filled slots (non-zero ids); 0 for null. */
    public static int heldCount(int[] slots) {
        if (slots == null) return 0;
        int n = 0;
        for (int id : slots) if (id != 0) n++;
        return n;
    }

    /** Another block can be picked up while fewer than all slots are filled. */
    public static boolean heldSlotFree(int count) {
        return count < HELD_SLOTS;
    }

    /** A random empty slot for a new block from a random 0..1; -1 when all are filled. */
    public static int heldPickupSlot(int[] slots, double rand) {
        return pick(slots, rand, false);
    }

    /**
     * The slot to throw: the client's choice when it holds a block, else a random filled slot;
     * -1 when nothing is held.
     */
    public static int heldSlotChosen(int[] slots, int clientSlot, double rand) {
        if (slots != null && clientSlot >= 0 && clientSlot < slots.length && slots[clientSlot] != 0) {
            return clientSlot;
        }
        return heldThrowSlot(slots, rand);
    }

    /** A random filled slot from a random 0..1; -1 when nothing is held. */
    public static int heldThrowSlot(int[] slots, double rand) {
        return pick(slots, rand, true);
    }

    private static int pick(int[] slots, double rand, boolean filled) {
        if (slots == null) return -1;
        List<Integer> candidates = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            if ((slots[i] != 0) == filled) candidates.add(i);
        }
        if (candidates.isEmpty()) return -1;
        int idx = (int) (Math.max(0.0, Math.min(rand, 0.999999)) * candidates.size());
        return candidates.get(idx);
    }

    /** The held blocks are resent to trackers every 2 seconds even without a change. */
    public static boolean heldBlockResendDue(int tick) {
        return tick % 40 == 0;
    }

    /** A new pickup waits until the stored tick after the last one. */
    public static boolean pickupAllowed(int now, int at) {
        return now >= at;
    }

    /** Only a solid, dry block the player may take can be picked up. */
    public static boolean canPickUpBlock(boolean air, boolean fluid, boolean mayTake) {
        return !air && !fluid && mayTake;
    }

    // ─── misc ──────────────────────────────────────────────────────────

    /** Every fifth hit calls a creeper minion, while fewer than three are around. */
    public static boolean minionSpawnDue(int hits, int minions) {
        return hits >= 5 && minions < 3;
    }

    /** Samples of the aimed-teleport ray over {@code range} blocks, one every half block. */
    public static int aimSampleCount(double range) {
        return Math.max(0, (int) Math.ceil(range / AIM_STEP));
    }

    /** Distance of sample {@code i} from the eye: half a block, one block, and so on. */
    public static double aimSampleDistance(int i) {
        return (i + 1) * AIM_STEP;
    }

    /** A landing needs free feet and head space above a solid floor. */
    public static boolean landingIsSafe(boolean feetFree, boolean headFree, boolean solidFloor) {
        return feetFree && headFree && solidFloor;
    }

    /** An entity is the player's ally when its stored owner is that player. */
    public static boolean isAllyOf(boolean hasOwner, UUID owner, UUID player) {
        return hasOwner && owner != null && owner.equals(player);
    }

    /**
     * Where an arrow leaves the mutant skeleton: one block out along its flight from the eye, a
     * little below eye level, so it never starts inside the shooter.
     *
     * @return {x, y, z}
     */
    public static double[] arrowSpawnOffset(double eyeX, double eyeY, double eyeZ,
                                            double dirX, double dirY, double dirZ) {
        return new double[]{eyeX + dirX, eyeY - 0.1 + dirY, eyeZ + dirZ};
    }

    /** Allies never hurt their owner or the owner's tamed pets. */
    public static boolean allyMayHurt(boolean victimIsOwner, boolean victimIsOwnedPet) {
        return !victimIsOwner && !victimIsOwnedPet;
    }
}

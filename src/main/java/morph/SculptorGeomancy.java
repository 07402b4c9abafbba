package morph;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Mowzie's Mobs Sculptor morph: geomancy with an empty hand and the Sculptor's trial.
 *
 * <p>Geomancy runs Mowzie's own player abilities through {@link MowzieAbilityBridge}, as the
 * Earthrend Gauntlet would: holding use raises a pillar under the morph, a punch launches a
 * boulder, and a sneaking jump tunnels into the ground. {@link MowzieGauntletGate} spares the
 * missing gauntlet, {@link MorphTunnelHold} keeps the tunnel open, and the morph takes no fall
 * damage while a pillar or tunnel carries it and for a short grace after.
 *
 * <p>The ability key toggles the guard, which starts a trial: the guarded morph only takes damage
 * from an attacker that stands above its waist (that is, climbed up to it), and players nearby may
 * neither throw ender pearls nor place blocks to get there. The first hit that gets through ends
 * the trial. State lives per player UUID on the logical server; the client only mirrors whether
 * its own use key is held.
 */
public final class SculptorGeomancy {

    private SculptorGeomancy() {}

    /** Entity id of the Sculptor. */
    public static final String SCULPTOR_ID = "mowziesmobs:sculptor";

    /** The local player's use key is held (client mirror, set by MorphEventHandler). */
    public static volatile boolean CLIENT_USE_HELD = false;

    /** Client tick at which the held use was last marked. */
    private static volatile int clientUseTick = Integer.MIN_VALUE;

    /** Players within this many blocks of a guarded Sculptor take part in its trial. */
    private static final double TRIAL_RADIUS = 24.0;
    /** Ticks without fall damage after a pillar or tunnel lets the morph go. */
    private static final int DESCEND_GRACE_TICKS = 60;
    /** A client use mark older than this many ticks no longer keeps the use state. */
    private static final int CLIENT_USE_STALE_TICKS = 2;

    private static final String PILLAR = "SPAWN_PILLAR_ABILITY";
    private static final String HIT_BOULDER = "HIT_BOULDER_ABILITY";
    private static final String TUNNELING = "TUNNELING_ABILITY";

    /** Sculptors whose guard (trial) is on. */
    private static final Set<UUID> GUARDED = ConcurrentHashMap.newKeySet();
    /** Sculptors holding use (raising a pillar). */
    private static final Set<UUID> USE_HELD = ConcurrentHashMap.newKeySet();
    /** Sculptors tunnelling. */
    private static final Set<UUID> TUNNELLING = ConcurrentHashMap.newKeySet();
    /** Player tick until which falls do no damage. */
    private static final Map<UUID, Integer> DESCEND_GRACE_UNTIL = new ConcurrentHashMap<>();

    // ─── identity ──────────────────────────────────────────────────────

    /** True while the player's current morph is the Sculptor; false on any failure. */
    public static boolean isSculptor(Player player) {
        if (player == null) return false;
        try {
            EntityType<?> morph = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve()
                    .map(IMorphCapability::getCurrentMorph).orElse(null);
            if (morph == null) return false;
            ResourceLocation key = EntityType.m_20613_(morph);
            return key != null && SCULPTOR_ID.equals(key.toString());
        } catch (Throwable t) {
            return false;
        }
    }

    /** True while the player is a Sculptor with the guard on. */
    public static boolean isGuarded(Player player) {
        return player != null && GUARDED.contains(player.m_20148_()) && isSculptor(player);
    }

    /** True while the player is a Sculptor tunnelling through the ground. */
    static boolean isTunneling(Player player) {
        return player != null && TUNNELLING.contains(player.m_20148_()) && isSculptor(player);
    }

    // ─── guard / trial ─────────────────────────────────────────────────

    /** Turns the guard on or off; only a Sculptor has one. */
    public static void toggleGuard(Player player) {
        if (!isSculptor(player)) return;
        UUID id = player.m_20148_();
        if (GUARDED.remove(id)) {
            player.m_5661_(Component.m_237115_("morph.ability.sculptor.guard_off"), true);
        } else {
            GUARDED.add(id);
            player.m_5661_(Component.m_237115_("morph.ability.sculptor.guard_on"), true);
        }
    }

    /**
     * Damage to a guarded Sculptor is cancelled unless it ignores invulnerability or comes from
     * an attacker standing above the Sculptor's waist.
     */
    public static boolean shouldCancelDamage(Player player, DamageSource source) {
        if (!isGuarded(player) || source == null) return false;
        if (source.m_269533_(DamageTypeTags.f_268738_)) return false;
        Entity attacker = source.m_7639_();
        if (attacker == null || attacker == player) return true;
        return attacker.m_20186_() < player.m_20186_() + player.m_20206_() * 0.5;
    }

    /** A hit got through the guard: the challenger passed the trial and the guard drops. */
    public static void onTrialDamaged(Player player) {
        if (player == null) return;
        if (GUARDED.remove(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("morph.ability.sculptor.trial_passed"), true);
        }
    }

    /** A player nearby throws an ender pearl during a trial: refused. */
    public static boolean blockPearlDuringTrial(Player player, ItemStack stack) {
        if (stack == null || !stack.m_150930_(Items.f_42584_)) return false;
        if (!inTrial(player)) return false;
        player.m_5661_(Component.m_237115_("morph.ability.sculptor.trial_no_pearl"), true);
        return true;
    }

    /** A pearl already thrown does not teleport its thrower during a trial. */
    public static boolean blockPearlTeleportDuringTrial(ServerPlayer player) {
        return inTrial(player);
    }

    /** A player nearby places a block during a trial: refused. */
    public static boolean blockPlaceDuringTrial(Player player) {
        if (!inTrial(player)) return false;
        player.m_5661_(Component.m_237115_("morph.ability.sculptor.trial_no_place"), true);
        return true;
    }

    /** The player is within reach of another player's guarded Sculptor. */
    private static boolean inTrial(Player player) {
        if (player == null || player.m_9236_() == null || GUARDED.isEmpty()) return false;
        double r2 = TRIAL_RADIUS * TRIAL_RADIUS;
        for (Player other : player.m_9236_().m_6907_()) {
            if (other == player || !other.m_6084_()) continue;
            if (!GUARDED.contains(other.m_20148_())) continue;
            if (other.m_20280_(player) <= r2 && isSculptor(other)) return true;
        }
        return false;
    }

    // ─── geomancy input ────────────────────────────────────────────────

    /** The client's use key went down or up (SculptorInputPacket). */
    public static void onUseChanged(Player player, boolean held) {
        if (player == null) return;
        UUID id = player.m_20148_();
        if (held) {
            if (!isSculptor(player) || !player.m_21205_().m_41619_()) return;
            if (USE_HELD.add(id)) MowzieAbilityBridge.activate(player, PILLAR);
        } else if (USE_HELD.remove(id)) {
            MowzieAbilityBridge.deactivate(player, PILLAR);
            grantDescendGrace(player);
        }
    }

    /**
     * A right click with an empty hand on a block starts the pillar too, in case the use key
     * packet has not arrived yet; a click in the air does nothing, a pillar needs ground.
     */
    public static void onRightClick(Player player, boolean onBlock) {
        if (!onBlock) return;
        onUseChanged(player, true);
    }

    /** An empty-handed punch launches a boulder raised by geomancy. */
    public static void onAttackEntity(Player player) {
        if (!isSculptor(player) || !player.m_21205_().m_41619_()) return;
        MowzieAbilityBridge.activate(player, HIT_BOULDER);
    }

    /** A sneaking jump tunnels into the ground. */
    public static void onJump(Player player) {
        if (!isSculptor(player) || !player.m_6144_()) return;
        if (TUNNELLING.add(player.m_20148_())) MowzieAbilityBridge.activate(player, TUNNELING);
    }

    /** No fall damage while a pillar or tunnel carries the morph, nor shortly after. */
    public static boolean hasDescendGrace(Player player) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        if (USE_HELD.contains(id) || TUNNELLING.contains(id)) return true;
        Integer until = DESCEND_GRACE_UNTIL.get(id);
        return until != null && player.f_19797_ < until;
    }

    private static void grantDescendGrace(Player player) {
        DESCEND_GRACE_UNTIL.put(player.m_20148_(), player.f_19797_ + DESCEND_GRACE_TICKS);
    }

    // ─── use-state keeping ─────────────────────────────────────────────

    /**
     * While a Sculptor holds use with an empty hand, the use state must not be wiped by vanilla's
     * item-use update, or Mowzie's pillar stops. On the client only the local player's marked use
     * counts.
     */
    public static boolean keepsGauntletUseState(LivingEntity entity) {
        if (!(entity instanceof Player player) || !isSculptor(player)) return false;
        if (player.m_9236_() != null && player.m_9236_().f_46443_) {
            return CLIENT_USE_HELD && Math.abs(player.f_19797_ - clientUseTick) <= CLIENT_USE_STALE_TICKS;
        }
        return USE_HELD.contains(player.m_20148_());
    }

    /** Marks the local player's use as held on this client tick. */
    public static void markClientUseHeld(int tick) {
        clientUseTick = tick;
    }

    // ─── upkeep ────────────────────────────────────────────────────────

    /**
     * Server tick: drops everything once the morph is no Sculptor, lets the pillar go when the
     * hand is no longer empty, ends the tunnel when sneaking stops, and forgets an expired grace.
     */
    public static void tick(Player player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        if (!isSculptor(player)) {
            if (USE_HELD.remove(id)) MowzieAbilityBridge.deactivate(player, PILLAR);
            if (TUNNELLING.remove(id)) MowzieAbilityBridge.deactivate(player, TUNNELING);
            GUARDED.remove(id);
            DESCEND_GRACE_UNTIL.remove(id);
            return;
        }
        if (USE_HELD.contains(id) && !player.m_21205_().m_41619_()) {
            onUseChanged(player, false);
        }
        if (TUNNELLING.contains(id) && !player.m_6144_()) {
            TUNNELLING.remove(id);
            MowzieAbilityBridge.deactivate(player, TUNNELING);
            grantDescendGrace(player);
        }
        Integer until = DESCEND_GRACE_UNTIL.get(id);
        if (until != null && player.f_19797_ >= until) DESCEND_GRACE_UNTIL.remove(id);
    }

    /** Forgets all state of the player (logout). */
    public static void clear(UUID uuid) {
        if (uuid == null) return;
        GUARDED.remove(uuid);
        USE_HELD.remove(uuid);
        TUNNELLING.remove(uuid);
        DESCEND_GRACE_UNTIL.remove(uuid);
    }
}

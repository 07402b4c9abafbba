package morph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tick server logic for Mob Senses.
 *
 * <p>Every tick (at {@link TickEvent.Phase#END}) we decide what each player should
 * hear/see based on their <b>current morph</b>:
 * <ul>
 *   <li>Active morph with a {@link MobSensesConfig.Sense} → determine whether one of
 *       that sense's <i>hunters</i> is within its trigger radius. If the near/far
 *       state <i>or</i> the configured effect changed, send a
 *       {@link MobSensesPacket} to that player's client.</li>
 *   <li>Morph removed (transform back to human) → send an "inactive" packet so the
 *       client clears the overlay.</li>
 *   <li>Mobsenses disabled at runtime → send one "inactive" packet then nothing.</li>
 * </ul>
 *
 * <p>Runs server-side only and only while the feature is enabled.
 */
public final class MobSensesHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /** Per-player cached state to avoid spamming the network. */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();

    /** Owner-set morph overrides: playerId -> sense mobId (normalised). */
    private static final Map<UUID, String> OVERRIDES = new HashMap<>();

    private MobSensesHandler() {}

    // ---------------------------------------------------------------- overrides

    /** Force a specific sense for a player, overriding their transformed morph. */
    public static void setOverride(ServerPlayer player, String mobId) {
        // A mobId that normalises to null is ignored, and any override already set stays in place.
        if (player == null) return;
        String id = MobSensesConfig.normalizeId(mobId);
        if (id == null) return;
        OVERRIDES.put(player.m_20148_(), id);
        // This only flags a player who already has state. A player without state gets a full send
        // anyway, because a new state starts with wasActive false.
        forceResend(player);
    }

    /** Clear an override — the player goes back to their actual transformed morph. */
    public static void clearOverride(ServerPlayer player) {
        if (player == null) return;
        OVERRIDES.remove(player.m_20148_());
        forceResend(player);
    }

    /** Override mob id for the player, or null if none. */
    public static String overrideOf(ServerPlayer player) {
        return player == null ? null : OVERRIDES.get(player.m_20148_());
    }

    /** The sense id that is effectively active: override if set, else the morph. */
    public static String activeMobId(ServerPlayer player) {
        if (player == null) return null;
        String forced = OVERRIDES.get(player.m_20148_());
        return forced != null ? forced : currentMorphId(player);
    }

    /** Called after a config reload: reset caches so we re-evaluate next tick. */
    public static void onConfigReloaded() {
        // No inactive packet is sent here. Each state keeps wasActive, so the next tick clears a
        // client that was showing something, and forceSend makes it resend when a sense applies.
        for (PlayerState state : STATES.values()) {
            state.reset();
            state.nextScan = 0;
            state.forceSend = true;
        }
    }

    /** Called when a player logs out so we forget their cached state. */
    public static void forget(UUID playerId) {
        // Clears both the cached state and the override, so an override does not outlive the
        // session.
        if (playerId != null) {
            STATES.remove(playerId);
            OVERRIDES.remove(playerId);
        }
    }

    private static void forceResend(ServerPlayer player) {
        if (player == null) return;
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null) state.forceSend = true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so each player is processed once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // Globally disabled: ensure every player previously active is cleared once.
        if (!MobSensesConfig.enabled()) {
            // STATES stays empty afterwards, so while the feature remains disabled this branch
            // does nothing more. Each disable sends at most one inactive packet to each online
            // player who was active.
            if (!STATES.isEmpty()) {
                for (ServerPlayer player : server.m_6846_().m_11314_()) {
                    PlayerState state = STATES.get(player.m_20148_());
                    if (state != null && state.wasActive) sendInactive(player, state);
                }
                STATES.clear();
            }
            return;
        }

        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Any failure is logged at debug level only. That player's state may be left
            // half-updated and is tried again next tick.
            try {
                tickPlayer(server, player);
            } catch (Throwable t) {
                // Never let one player break the loop.
                LOGGER.debug("[MobSenses] player tick failed for {}: {}",
                        player.m_7755_().getString(), t.toString());
            }
        }
    }

    private static void tickPlayer(MinecraftServer server, ServerPlayer player) {
        UUID uuid = player.m_20148_();
        // A new state has wasActive false, so the first tick with a sense always sends a packet.
        PlayerState state = STATES.computeIfAbsent(uuid, k -> new PlayerState());

        String forced = OVERRIDES.get(uuid);
        String mobId = forced != null ? forced : currentMorphId(player);
        MobSensesConfig.Sense sense = MobSensesConfig.find(mobId);

        // There is no sense when there is no override, no morph, or the id is not configured. The
        // client gets one inactive packet only if it was showing something. reset() keeps
        // nextScan.
        if (sense == null) {
            if (state.wasActive) sendInactive(player, state);
            state.reset();
            return;
        }

        int now = server.m_129921_();

        // Re-scan for hunters on an interval (avoids an entity query every tick).
        if (now >= state.nextScan) {
            // Example: now 1000 with interval 10 schedules the next scan at 1010. hunterNear and
            // hunterId hold their values between scans.
            state.nextScan = now + MobSensesConfig.scanIntervalTicks();
            scanHunters(player, sense, state, now);
        }
        // Anger runs every tick rather than on the scan interval, so chasing and attacking are
        // applied per tick.
        tickAnger(player, sense, state, now);

        // Flee is cancelled early when the hunter can no longer be resolved as a living entity.
        // fleeUntil 0 keeps it off until a later scan re-arms it.
        if (sense.flee && state.hunterNear && state.fleeUntil > now) {
            Entity hunter = player.m_284548_().m_6815_(state.hunterId);
            if (hunter instanceof LivingEntity lhunter && lhunter.m_6084_()) {
                applyFleeTick(player, lhunter, sense.fleeStrength);
            } else {
                state.fleeUntil = 0;
            }
        }

        // Decide whether to (re)send the packet.
        boolean changed = state.forceSend
                || !state.wasActive
                || !sense.mobId.equals(state.sentMob)
                || state.sentHunterNear != state.hunterNear
                || state.sentHunterId != state.hunterId
                || state.sentAngered != state.angered;

        // An unchanged state is still resent once nextSend has passed. This refreshes the
        // remaining shake and anger tick counts on the client.
        if (!changed && now < state.nextSend) return;

        // Compute remaining shake ticks (0 if no pulse currently active).
        int shakeTicks = 0;
        // Remaining time of the current pulse. Example: shakeUntil 1040 at now 1030 gives 10.
        if (state.hunterNear && sense.shakeStrength > 0.0) {
            if (state.shakeUntil > now) {
                shakeTicks = state.shakeUntil - now;
            }
        }

        // Clamped so the client never receives a negative count.
        int angerLeft = state.angered ? Math.max(0, state.angerUntil - now) : 0;
        MobSensesPacket packet = new MobSensesPacket(
                true,
                sense.mobId,
                sense.overlayTexture,
                sense.colorRgb(),
                (float) sense.overlayAlpha,
                (float) sense.shakeStrength,
                shakeTicks,
                state.hunterNear,
                state.hunterId,
                (float) sense.soundRadius,
                sense.soundVisuals,
                sense.particleId,
                sense.particleIntervalTicks,
                (float) sense.fov,
                sense.fearOverlay,
                state.angered,
                angerLeft,
                state.angered ? state.angerTargetId : -1);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);

        // The sent* fields record what the client last received. The change check above depends on
        // them being updated only after a real send.
        state.wasActive = true;
        state.forceSend = false;
        state.sentMob = sense.mobId;
        state.sentHunterNear = state.hunterNear;
        state.sentHunterId = state.hunterId;
        state.sentAngered = state.angered;
        // Example: now 1000 with a send interval of 20 means the next unconditional resend is at
        // 1020.
        state.nextSend = now + MobSensesConfig.sendIntervalTicks();
    }

    /** Finds the nearest qualifying hunter (radius widened by 1.35 while one was already near). */
    private static void scanHunters(ServerPlayer player, MobSensesConfig.Sense sense,
                                    PlayerState state, int now) {
        // wasNear must be read before the reset, because it selects the widened radius below. With
        // no qualifying entity found, the hunter is lost on this scan.
        boolean wasNear = state.hunterNear;
        state.hunterNear = false;
        state.hunterId = -1;

        // With no hunter ids or a non-positive radius, the near state has just been cleared, so
        // the next send reports no hunter.
        if (sense.hunterIds == null || sense.hunterIds.isEmpty() || sense.hunterRadius <= 0.0) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Hysteresis. Example: radius 16 becomes 21.6 once a hunter is near, so a mob hovering
        // near 16 does not flip the state every scan.
        double effectiveRadius = wasNear ? sense.hunterRadius * 1.35 : sense.hunterRadius;
        AABB area = player.m_20191_().m_82400_(effectiveRadius);

        LivingEntity nearest = null;
        double nearestDistSqr = Double.MAX_VALUE;

        List<LivingEntity> found = level.m_6443_(LivingEntity.class, area,
                e -> e != player && e.m_6084_() && !e.m_5833_());
        for (LivingEntity e : found) {
            EntityType<?> type = e.m_6095_();
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Hunter ids must use the same "namespace:path" form that the registry key's
            // toString() produces.
            if (key == null || !sense.hunterIds.contains(key.toString())) continue;

            double distSqr = e.m_20280_(player);
            // Only entities within effectiveRadius are kept, whatever the area query returns.
            if (distSqr > effectiveRadius * effectiveRadius) continue;
            if (distSqr < nearestDistSqr) {
                nearestDistSqr = distSqr;
                nearest = e;
            }
        }

        if (nearest != null) {
            state.hunterNear = true;
            state.hunterId = nearest.m_19879_();
            // Trigger a fresh shake pulse when the hunter appears (or while in range).
            if (sense.shakeStrength > 0.0 && now >= state.nextShakePulse) {
                state.shakeUntil = now + Math.max(1, sense.effectDurationTicks);
                state.nextShakePulse = now + Math.max(1, sense.cooldownTicks);
            }

            double fleeRadius = sense.fleeRadius;
            // Flee applies only inside fleeRadius of the nearest hunter. A flee already running is
            // extended on every scan without waiting for its cooldown. A new flee waits for
            // nextFlee.
            if (sense.flee && sense.fleeStrength > 0.0 && fleeRadius > 0.0
                    && nearestDistSqr <= fleeRadius * fleeRadius
                    && (now < state.fleeUntil || now >= state.nextFlee)) {
                state.fleeUntil = now + Math.max(1, sense.fleeTicks);
                state.nextFlee = now + Math.max(1, sense.fleeCooldownTicks);
            }
        }
    }

    /** Enderman-style: staring at an enderman-type entity angers the player; then chases + attacks it. */
    private static void tickAnger(ServerPlayer player, MobSensesConfig.Sense sense, PlayerState state, int now) {
        // A non-positive radius or tick count disables anger and drops any anger already running.
        if (sense.angerRadius <= 0.0 || sense.angerTicks <= 0) {
            if (state.angered) clearAnger(state);
            return;
        }
        if (player.m_5833_() || player.m_21224_()) {
            clearAnger(state);
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        // Resolve the current anger target, if it is still alive.
        LivingEntity target = null;
        if (state.angerTargetId >= 0) {
            Entity t = level.m_6815_(state.angerTargetId);
            if (t instanceof LivingEntity lt && lt.m_6084_()) target = lt;
        }

        // A new target is chosen only after the previous anger has expired. Until then the same
        // target is kept, even if the player looks away.
        if (state.angerUntil <= now) {
            // Not currently angered — look for an enderman-type entity the player stares at.
            state.angered = false;
            state.angerTargetId = -1;
            LivingEntity seen = findLookedAt(player, level, sense.angerRadius);
            if (seen == null) return;
            target = seen;
            state.angered = true;
            state.angerTargetId = target.m_19879_();
            // Example: now 1000 with angerTicks 200 gives angerUntil 1200.
            state.angerUntil = now + sense.angerTicks;
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11851_,
                    SoundSource.HOSTILE, 0.9f, 1f);
            // angered can drop and rise again within one tick, leaving sentAngered unchanged.
            // Forcing a send makes sure the new target and timer still reach the client.
            state.forceSend = true;
        } else if (target == null) {
            clearAnger(state);
            return;
        }

        // Chase / attack the anger target.
        double distSqr = player.m_20280_(target);
        double reach = sense.angerAttackReach;
        // Chasing happens only beyond reach and within twice angerRadius. Example: angerRadius 16
        // gives up the chase past 32. A reach of 0 disables both chasing and attacking.
        if (reach > 0.0 && distSqr > reach * reach && distSqr <= (sense.angerRadius * 2) * (sense.angerRadius * 2)) {
            // Move toward the target.
            if (!player.m_20159_() && !player.m_21255_() && !player.m_150110_().f_35935_ && !player.m_20069_()) {
                Vec3 toward = target.m_20182_().m_82546_(player.m_20182_());
                toward = new Vec3(toward.f_82479_, 0, toward.f_82481_);
                // Skipped when horizontally on top of the target, so a zero vector is never
                // normalised.
                if (toward.m_82556_() > 1.0e-6) {
                    Vec3 dir = toward.m_82541_();
                    double vy = player.m_20184_().f_82480_;
                    if (player.m_20096_() && player.f_19862_) vy = 0.42;
                    player.m_20334_(dir.f_82479_ * 0.3, vy, dir.f_82481_ * 0.3);
                    player.f_19864_ = true;
                }
            }
        }
        // Can fire on the same tick the target was found. Math.max keeps the cooldown at 1 tick or
        // more.
        if (reach > 0.0 && distSqr <= reach * reach && now >= state.nextAngerAttack) {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            player.m_5706_(target);
            player.f_19864_ = true;
            state.nextAngerAttack = now + Math.max(1, sense.angerAttackCooldownTicks);
        }
    }

    private static void clearAnger(PlayerState state) {
        state.angered = false;
        state.angerUntil = 0;
        state.angerTargetId = -1;
        // Resetting nextAngerAttack lets the next target be hit without waiting.
        state.nextAngerAttack = 0;
    }

    /** Enderman/Endermite-family entity in line of sight that the player looks at most directly. */
    private static LivingEntity findLookedAt(ServerPlayer player, ServerLevel level, double radius) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        // A dot product of 0.95 is about 18° from the look direction. The most central entity
        // inside that cone wins.
        double bestDot = 0.95; // roughly within the stare cone

        List<LivingEntity> found = level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                e -> e != player && e.m_6084_() && !e.m_5833_() && isEndermanType(e.m_6095_()));
        for (LivingEntity e : found) {
            if (!player.m_142582_(e)) continue;
            Vec3 to = e.m_146892_().m_82546_(eye);
            double len = to.m_82553_();
            // Near-zero lengths are skipped to avoid dividing by zero. The radius check uses
            // eye-to-eye distance.
            if (len < 1.0e-4 || len > radius) continue;
            double dot = look.m_82526_(to.m_82490_(1.0 / len));
            if (dot > bestDot) { bestDot = dot; best = e; }
        }
        return best;
    }

    private static boolean isEndermanType(EntityType<?> type) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return false;
        String path = key.m_135815_();
        // Matching is by substring of the registry path, so types from any namespace whose path
        // contains either word qualify.
        return path.contains("enderman") || path.contains("endermite");
    }

    /** Gradually moves the player directly away from the hunter's current position. */
    private static void applyFleeTick(ServerPlayer player, Entity hunter, double strength) {
        if (player.m_5833_() || player.m_20159_() || player.m_21255_() || player.m_150110_().f_35935_) {
            return;
        }
        if (player.m_20069_()) return;

        Vec3 away = player.m_20182_().m_82546_(hunter.m_20182_());
        away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        // When standing at the hunter's exact horizontal position, the player backs away from the
        // look direction instead. If that is vertical too, nothing moves.
        if (away.m_82556_() < 1.0e-6) {
            Vec3 look = player.m_20154_();
            away = new Vec3(-look.f_82479_, 0.0, -look.f_82481_);
        }
        if (away.m_82556_() < 1.0e-6) return;
        Vec3 dir = away.m_82541_();
        // The speed is clamped to the range 0.20–0.42. Strength 0.5 gives 0.35, strength of about
        // 0.733 or more gives 0.42, and 0 or less gives 0.20.
        double speed = Math.max(0.20, Math.min(0.42, 0.20 + strength * 0.30));
        double vy = player.m_20184_().f_82480_;
        if (player.m_20096_() && player.f_19862_) {
            vy = 0.42;
        }
        player.m_20334_(dir.f_82479_ * speed, vy, dir.f_82481_ * speed);
        player.f_19864_ = true;
    }

    /**
     * Returns a "namespace:path" id, or null when there is no capability, no morph, or no registry
     * key.
     */
    private static String currentMorphId(ServerPlayer player) {
        IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null) return null;
        EntityType<?> type = cap.getCurrentMorph();
        if (type == null) return null;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key == null ? null : key.toString();
    }

    private static void sendInactive(ServerPlayer player, PlayerState state) {
        // A failed send is ignored. The state is still marked inactive, so the send is not
        // retried.
        try {
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    MobSensesPacket.inactive());
        } catch (Throwable ignored) {}
        // Clearing the sent* fields makes the next activation count as a change. sentAngered is
        // not cleared here, but wasActive false forces a send anyway.
        state.wasActive = false;
        state.forceSend = false;
        state.sentMob = null;
        state.sentHunterNear = false;
        state.sentHunterId = -1;
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() != null) {
            forget(event.getEntity().m_20148_());
        }
    }

    /** Mutable per-player cache. */
    private static final class PlayerState {
        int nextScan;
        int nextSend;
        int nextShakePulse;
        int nextFlee;
        int fleeUntil;
        int shakeUntil;
        boolean hunterNear;
        int hunterId = -1;
        boolean wasActive;
        boolean forceSend;
        String sentMob;
        boolean sentHunterNear;
        int sentHunterId = -1;
        boolean sentAngered;

        boolean angered;
        int angerUntil;
        int angerTargetId = -1;
        int nextAngerAttack;

        /**
         * wasActive is kept, because only sendInactive clears it. nextScan is also kept, so the
         * scan schedule continues across morph changes.
         */
        void reset() {
            hunterNear = false;
            hunterId = -1;
            shakeUntil = 0;
            nextShakePulse = 0;
            nextFlee = 0;
            fleeUntil = 0;
            sentMob = null;
            sentHunterNear = false;
            sentHunterId = -1;
            sentAngered = false;
            angered = false;
            angerUntil = 0;
            angerTargetId = -1;
            nextAngerAttack = 0;
            forceSend = false;
            nextSend = 0;
        }
    }
}

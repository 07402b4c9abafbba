package morph;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Hydra morph abilities:
 *   FIRE_HEADS — right-click with an empty main hand fires a fireball from a random head. Once all
 *     shots are spent, the ability goes on cooldown.
 *   BREATH — a fire breath along the player's aim from a random head; while the channel is active,
 *     {@link #holdTick} keeps spraying until {@link #onKeyReleased} is called.
 * <p>
 * All state is server-side and keyed by player.
 */
public final class HydraAbilityHelper {

    private HydraAbilityHelper() {
    }

    // ---- tunables -------------------------------------------------------------------------
    /** Number of heads (and head positions). */
    public static final int HEADS = 3;
    /** Fire shots per head. */
    public static final int FIRE_SHOTS_PER_HEAD = 3;
    /** Breath charges per head. */
    public static final int BREATH_SHOTS_PER_HEAD = 1;
    /** Cooldown in seconds once all fire shots are spent. */
    public static final int FIRE_RECHARGE_SECONDS = 10;
    /** Cooldown in seconds once all breath charges are spent. */
    public static final int BREATH_RECHARGE_SECONDS = 15;
    /** Fireball travel speed. */
    public static final double FIREBALL_SPEED = 1.4;
    /** Breath geometry. */
    public static final double BREATH_RANGE = 12.0;
    public static final double BREATH_RADIUS = 1.6;   // hit radius around the breath ray
    /** Damage applied to each entity hit by a breath. */
    public static final float BREATH_DAMAGE = 7.0F;
    /** Fire duration applied to entities caught in the breath, in seconds. */
    public static final int BREATH_FIRE_SECONDS = 4;

    /** Held-key spray: maximum channel length in ticks (negative means no limit). */
    public static final int CHANNEL_TICKS = -1;
    /** Spray damage is re-applied on this tick interval, scaled down because it repeats. */
    public static final int CHANNEL_STEP_TICKS = 2;
    public static final float CHANNEL_DAMAGE_FACTOR = 0.25F;
    /**
     * Player UUID to the tick count at which the breath channel started. An entry exists only
     * while a channel is active.
     */
    private static final java.util.Map<java.util.UUID, Integer> CHANNEL = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Players whose key came up while their press still waited for the ability tick (a short tap):
     * the breath that press fires gets no channel. Read and cleared by the next {@link #holdTick}.
     */
    private static final java.util.Set<java.util.UUID> RELEASED_EARLY = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Cooldown keys. */
    public static final String FIRE_COOLDOWN_KEY = "hydra:heads";
    public static final String BREATH_COOLDOWN_KEY = "hydra:breath";

    // ---- persistent-data keys -------------------------------------------------------------
    private static final String K_FIRE_LEFT = "morph_hydra_fire_left";
    private static final String K_BREATH_LEFT = "morph_hydra_breath_left";

    /**
     * 3 heads x 3 shots = 9 fireballs before the cooldown.
     */
    public static int fireCapacity() {
        return HEADS * FIRE_SHOTS_PER_HEAD;
    }

    /**
     * 3 heads x 1 charge = 3 breaths before the cooldown.
     */
    public static int breathCapacity() {
        return HEADS * BREATH_SHOTS_PER_HEAD;
    }

    // ---- morph detection ------------------------------------------------------------------
    public static boolean isHydra(ResourceLocation id) {
        return id != null && "hydra".equals(id.m_135815_());
    }

    // ---- fire heads -----------------------------------------------------------------------
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        try {
            if (event == null || event.isCanceled()) return;
            Player player = event.getEntity();
            if (player == null || player.m_9236_().f_46443_) return;   // logical server only
            if (player.m_5833_()) return;                              // spectators do nothing
            if (event.getHand() != InteractionHand.MAIN_HAND) return;  // one trigger per click
            if (!player.m_21205_().m_41619_()) return;                 // never shadow item uses

            // The morph check runs before the cooldown lookup, so other morphs never query the
            // hydra cooldown.
            if (!isHydraMorph(player)) return;
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), FIRE_COOLDOWN_KEY)) return;   // silent during cooldown
            if (!player.m_6084_()) return;

            // The event is cancelled only when a shot was fired, so other handlers still see an
            // unused click.
            if (fireFromRandomHead(player)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
            }
        } catch (Throwable ignored) {
            // never let the helper break normal play
        }
    }

    public static boolean isHydraMorph(Player player) {
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            return type != null && isHydra(ForgeRegistries.ENTITY_TYPES.getKey(type));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Fires one fireball from a randomly chosen head, with the player as its owner.
     */
    private static boolean fireFromRandomHead(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;

        // Read after the level check, so nothing is spent if no fireball can be spawned.
        int left = ammo(player, K_FIRE_LEFT, fireCapacity());

        Vec3 head = randomHeadPosition(player);

        Vec3 dir = player.m_20154_();   // single player-aimed shot; the head only chooses origin
        // Scales the random offset added to each axis of the aim.
        double spread = 0.06;
        dir = dir.m_82520_((player.m_217043_().m_188500_() - 0.5) * spread,
                        (player.m_217043_().m_188500_() - 0.5) * spread,
                        (player.m_217043_().m_188500_() - 0.5) * spread)
                .m_82541_();

        SmallFireball ball = new SmallFireball(level, player,
                dir.f_82479_ * FIREBALL_SPEED,
                dir.f_82480_ * FIREBALL_SPEED,
                dir.f_82481_ * FIREBALL_SPEED);
        // Starts the ball at the chosen speed, which the constructor's normalized power leaves out.
        ball.m_20256_(dir.m_82490_(FIREBALL_SPEED));
        // Moves the ball to the chosen head instead of leaving it where the constructor placed it.
        ball.m_6034_(head.f_82479_, head.f_82480_, head.f_82481_);
        level.m_7967_(ball);

        level.m_8767_(ParticleTypes.f_123744_, head.f_82479_, head.f_82480_, head.f_82481_,
                8, 0.15, 0.15, 0.15, 0.02);
        player.m_5496_(SoundEvents.f_11705_, 0.9F, 0.75F);

        player.m_21011_(InteractionHand.MAIN_HAND, true);

        // Spending the last shot (1 to 0) stores 0 and starts the 10 s cooldown. After that, ammo
        // reads 0 as full again.
        left--;                                        // spend one shot
        spend(player, left, K_FIRE_LEFT, FIRE_COOLDOWN_KEY, FIRE_RECHARGE_SECONDS);
        return true;
    }

    // ---- breath ---------------------------------------------------------------------------

    /**
     * Releases a breath from a random head along the player's aim, hurting and igniting every living
     * entity near the ray except the player, then starts the held-key channel.
     */
    public static boolean breath(Player player) {
        if (player == null || player.m_9236_().f_46443_) return false;
        if (player.m_5833_()) return false;
        if (MorphManager.isAbilityOnCooldown(player.m_20148_(), BREATH_COOLDOWN_KEY)) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;

        int left = ammo(player, K_BREATH_LEFT, breathCapacity());

        Vec3 head = randomHeadPosition(player);
        Vec3 dir = player.m_20154_();

        // 24 samples from 0.5 to 12 blocks along the aim. Every fourth sample adds one extra
        // particle, 6 in all.
        for (int i = 1; i <= 24; i++) {
            double t = i / 24.0;
            Vec3 p = head.m_82549_(dir.m_82490_(BREATH_RANGE * t));
            level.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                    2, 0.06, 0.06, 0.06, 0.01);
            if (i % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123756_, p.f_82479_, p.f_82480_, p.f_82481_,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        int hit = 0;
        // The box is grown to range + 2 because the head sits ahead of and beside the player.
        // distanceToRay then filters the exact hits.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(BREATH_RANGE + 2.0),
                e -> e != player && e.m_6084_() && !e.m_5833_());
        for (LivingEntity target : targets) {
            if (distanceToRay(head, dir, target) > BREATH_RADIUS) continue;
            target.m_6469_(player.m_269291_().m_269333_(player), BREATH_DAMAGE);
            target.m_20254_(BREATH_FIRE_SECONDS);
            hit++;
        }
        player.m_5496_(SoundEvents.f_11702_, 1.0F, 0.8F);

        player.m_21011_(InteractionHand.MAIN_HAND, true);

        left--;
        spend(player, left, K_BREATH_LEFT, BREATH_COOLDOWN_KEY, BREATH_RECHARGE_SECONDS);
        // The channel starts even when this breath used the last charge. holdTick does not check
        // the cooldown.
        CHANNEL.put(player.m_20148_(), player.f_19797_);
        return true;
    }

    /** Stops the continuous channel immediately when a held ability key is released. */
    public static void onKeyReleased(Player player) {
        if (player == null) return;
        CHANNEL.remove(player.m_20148_());
        if (MorphManager.isAbilityKeyPressed(player.m_20148_())) RELEASED_EARLY.add(player.m_20148_());
    }

    /** Per-tick update of an active breath channel; sprays every CHANNEL_STEP_TICKS ticks. */
    public static void holdTick(Player player, EntityType<?> type) {
        if (player == null || player.m_9236_().f_46443_) return;
        java.util.UUID id = player.m_20148_();
        // The key already came up: the breath fired this tick keeps no channel.
        if (RELEASED_EARLY.remove(id)) { CHANNEL.remove(id); return; }
        boolean hydra = type != null && isHydra(ForgeRegistries.ENTITY_TYPES.getKey(type))
                && !player.m_5833_() && player.m_6084_();
        // Leaving the hydra morph, dying or turning spectator ends the channel.
        if (!hydra) { CHANNEL.remove(id); return; }
        Integer start = CHANNEL.get(id);
        if (start == null) return;
        int age = player.f_19797_ - start;
        // Drop channels with an invalid start tick or past the time limit (if one is set).
        if (age < 0 || (CHANNEL_TICKS >= 0 && age > CHANNEL_TICKS)) { CHANNEL.remove(id); return; }
        // With a step of 2, sprays land at ages 0, 2, 4 and so on. Each hit does 7 x 0.25 = 1.75
        // damage.
        if (age % CHANNEL_STEP_TICKS != 0) return;
        sprayTick(player);
    }

    /** Continuous breath effect with reduced per-hit damage. */
    private static void sprayTick(Player player) {
        try {
            if (!(player.m_9236_() instanceof ServerLevel level)) return;
            // Each spray picks a new random head, so the origin moves between heads from spray to
            // spray.
            Vec3 head = randomHeadPosition(player);
            Vec3 dir = player.m_20154_();
            for (int i = 1; i <= 18; i++) {
                double t = i / 18.0;
                Vec3 p = head.m_82549_(dir.m_82490_(BREATH_RANGE * t));
                level.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_, p.f_82481_,
                        2, 0.08, 0.08, 0.08, 0.01);
            }
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(BREATH_RANGE + 2.0),
                    e -> e != player && e.m_6084_() && !e.m_5833_());
            for (LivingEntity target : targets) {
                if (distanceToRay(head, dir, target) > BREATH_RADIUS) continue;
                target.m_6469_(player.m_269291_().m_269333_(player), BREATH_DAMAGE * CHANNEL_DAMAGE_FACTOR);
                // Each spray hit sets 1 s of fire, against 4 s for the initial breath.
                target.m_20254_(1);
            }
        } catch (Throwable ignored) {}
    }

    // ---------------------------------------------------------------------------------------
    // ammo / recharge plumbing
    // ---------------------------------------------------------------------------------------
    private static int ammo(Player player, String dataKey, int capacity) {
        // A missing key reads as 0 and counts as full.
        int left = player.getPersistentData().m_128451_(dataKey);
        if (left <= 0) left = capacity;        // untouched save defaults to full
        // Caps stale saves, e.g. a stored 8 becomes 6 if the capacity drops to 6.
        return Math.min(left, capacity);
    }

    private static void spend(Player player, int left, String dataKey, String cooldownKey, int rechargeSeconds) {
        if (left > 0) {
            player.getPersistentData().m_128405_(dataKey, left);
        } else {
            player.getPersistentData().m_128405_(dataKey, 0);
            MorphManager.setAbilityCooldown(player.m_20148_(), cooldownKey, rechargeSeconds);
        }
    }

    // ---------------------------------------------------------------------------------------
    // geometry helpers
    // ---------------------------------------------------------------------------------------
    /**
     * A world position for a randomly chosen hydra head: one of three points spread sideways
     * in front of the player at 80% of its height.
     */
    public static Vec3 randomHeadPosition(Player player) {
        int head = player.m_217043_().m_188503_(HEADS);   // 0,1,2 = left, center, right
        float yRot = (float) Math.toRadians(player.m_146908_());
        double rightX = Math.cos(yRot);
        double rightZ = Math.sin(yRot);
        double forwardX = -Math.sin(yRot);
        double forwardZ = Math.cos(yRot);

        // The width is at least 0.6, so with width 0.6 the side heads sit 0.33 from center.
        double width = Math.max(0.6, player.m_20205_());
        // Head 0, 1 or 2 gives an offset of -0.55, 0 or +0.55 times the width.
        double side = (head - 1) * 0.55 * width;   // -spread, 0, +spread
        double x = player.m_20185_() + forwardX * 0.45 + rightX * side;
        double z = player.m_20189_() + forwardZ * 0.45 + rightZ * side;
        // With a height of 1.8 the heads sit 1.44 above the player's Y.
        double y = player.m_20186_() + player.m_20206_() * 0.8;
        return new Vec3(x, y, z);
    }

    /** Shortest distance from the breath ray (origin + t*dir, t in [0,RANGE]) to an entity's center. */
    private static double distanceToRay(Vec3 origin, Vec3 dir, Entity target) {
        // Measured to the point halfway up the target.
        Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0).m_82546_(origin);
        // This is a distance along the ray only when dir has unit length.
        double along = to.m_82526_(dir);
        // MAX_VALUE always fails the radius check, so these targets are skipped.
        if (along < 0.0 || along > BREATH_RANGE) return Double.MAX_VALUE;   // behind or past range
        Vec3 closest = origin.m_82549_(dir.m_82490_(along));
        return closest.m_82554_(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
    }
}

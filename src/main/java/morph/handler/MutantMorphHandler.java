/*
 * Runs the server side of the mutant morph abilities: `tick` is called each tick for a player with
 * the current morph path, while `ability`, `secondary`, `primary`, `onPlayerHit`, `onLethalHurt`
 * and `onPlayerDeath` are event entry points. Those entry points mostly write deadlines, target
 * UUIDs and flags into the player's persistent `CompoundTag` under the `K_` keys, and `tick` later
 * reads them, acts when a deadline passes and removes them. A death sequence is started by
 * `onLethalHurt` or `onPlayerDeath`, held by `tickDying` and ended with a final damage call that
 * the `K_DYING_DONE` flag lets through once. The only state outside the tag is the static
 * `lastOnGround` map. Entities, sounds, particles and damage types from the `mutantmonsters`
 * namespace are reached through registries or reflection, mostly inside try/catch blocks that fall
 * back or do nothing on failure.
 */
package morph.handler;

import java.util.List;
import java.util.UUID;

import morph.BeltRestrictions;
import morph.Config;
import morph.IMorphCapability;
import morph.MorphCapabilityProvider;
import morph.MorphCommonEventHandler;
import morph.MorphManager;
import morph.MutantDeathAnimPacket;
import morph.MutantHeldBlocksPacket;
import morph.NetworkHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and the constructor is private. Per-player state lives only in each
 * player's persistent data and in `lastOnGround`, so `clear` must remove every key for a morph
 * switch to leave nothing pending.
 */
public final class MutantMorphHandler {

    /**
     * Keys into the player's persistent tag. `_END`, `_AT` and `_UNTIL` keys hold deadlines on the
     * player's tick counter, compared against `now` in `tick`. The exception is `K_DYING_END`,
     * which is stored as a long on the level's game time.
     */
    private static final String K_ANIM_END = "morph_mutant_anim_end";
    private static final String K_DRAWN_END = "morph_mutant_draw_end";
    private static final String K_DRAWN_COUNT = "morph_mutant_draw_count";
    private static final String K_DYING_TOTAL = "morph_mutant_dying_total";
    private static final String K_FRAG_DONE = "morph_mutant_frag_done";
    private static final String K_FRAG_SOUND = "morph_mutant_frag_sound";
    private static final String K_DOWNED_END = "morph_mutant_downed_end";
    private static final String K_REVIVES_USED = "morph_mutant_revives_used";
    /**
     * Counts mutant creeper hits in `onPlayerHit`; reset to 0 whenever `minionSpawnDue` triggers a
     * minion.
     */
    private static final String K_HITS = "morph_mutant_hits";
    private static final String K_ALLY_CALL = "morph_mutant_ally_call";
    private static final String K_LEAP_STAGE = "morph_mutant_leap_stage";
    private static final String K_SLAM_ON_LAND = "morph_mutant_slam_on_land";
    private static final String K_GRAB_UUID = "morph_mutant_grab_uuid";
    private static final String K_GRAB_THROW_AT = "morph_mutant_grab_throw_at";
    private static final String K_DYING_END = "morph_mutant_dying_end";
    private static final String K_DYING_X = "morph_mutant_dying_x";
    private static final String K_DYING_Y = "morph_mutant_dying_y";
    private static final String K_DYING_Z = "morph_mutant_dying_z";
    private static final String K_DYING_DONE = "morph_mutant_dying_done";
    private static final String K_DYING_FINISHED = "morph_mutant_dying_finished";
    private static final String K_INVULN = "morph_mutant_invuln";
    private static final String K_COMBAT_SINCE = "morph_mutant_combat_since";
    private static final String K_COMBAT_HIT_AT = "morph_mutant_combat_hit_at";
    private static final String K_COMBAT_SUMMON_AT = "morph_mutant_combat_summon_at";
    private static final String K_WHITE = "morph_mutant_creeper_white";
    private static final String K_SLAM_UUID = "morph_mutant_slam_uuid";
    private static final String K_SLAM_UNTIL = "morph_mutant_slam_until";
    private static final String K_TELESMASH_UUID = "morph_mutant_telesmash_uuid";
    private static final String K_TELESMASH_AT = "morph_mutant_telesmash_at";
    private static final String K_LAST_HIT_UUID = "morph_mutant_last_hit_uuid";
    private static final String K_LAST_HIT_AT = "morph_mutant_last_hit_at";
    /**
     * Written on each endersoul clone's own persistent data, not the player's, by `clone`;
     * `isOwnClone` compares it to the player's UUID.
     */
    private static final String K_CLONE_OWNER = "morph_mutant_clone_owner";
    /**
     * An int array of block state ids, one per slot, where 0 means an empty slot; `putHeldStates`
     * removes the key instead of storing an all-empty array.
     */
    private static final String K_HELD_STATES = "morph_mutant_held_states";
    /**
     * The last array sent in a `MutantHeldBlocksPacket`; `syncHeldBlocks` compares against it to
     * decide whether to send again.
     */
    private static final String K_HOLD_SENT = "morph_mutant_hold_sent";
    private static final String K_PICKUP_AT = "morph_mutant_pickup_at";

    /**
     * Set by the `spider_pig` ability together with the target block coordinates below; `onLanded`
     * consumes all four when the player next lands.
     */
    private static final String K_WEB_ON_LAND = "morph_mutant_web_on_land";
    private static final String K_WEB_TARGET_X = "morph_mutant_web_x";
    private static final String K_WEB_TARGET_Y = "morph_mutant_web_y";
    private static final String K_WEB_TARGET_Z = "morph_mutant_web_z";
    private static final String K_ICE_THROW_AT = "morph_mutant_ice_throw_at";

    /**
     * Set when the death-start effect (fx 0) is sent; `notifyDeathRampEnd` sends fx 5 only while
     * it is set and removes it, so fx 5 goes out at most once per fx 0.
     */
    private static final String K_DEATH_RAMP = "morph_mutant_death_ramp";

    // Last known on-ground state per player, used to detect the tick a player lands.
    private static final java.util.Map<UUID, Boolean> lastOnGround = new java.util.concurrent.ConcurrentHashMap<>();

    private MutantMorphHandler() {
    }

    /**
     * Order matters: landing detection runs first, an active death sequence returns before
     * anything else, the creeper flash timer and downed state keep running even under a belt lock,
     * and only the remaining ability timers stop while `BeltRestrictions` blocks abilities. A
     * non-mutant path or disabled config makes every tick call `clear`.
     */
    public static void tick(Player player, String morphPath) {
        if (!(player instanceof ServerPlayer sp)) return;

        // After the first `clear` the keys are gone, so repeated calls on later ticks send no
        // packets; each notification inside `clear` is behind a key check.
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) {
            clear(sp, morphPath);
            return;
        }

        CompoundTag data = sp.getPersistentData();
        int now = sp.f_19797_;
        boolean beltLocked = BeltRestrictions.blocksAbility(sp);
        boolean onGround = sp.m_20096_();

        // `put` returns the previous value, so a landing is only seen when the last tick recorded
        // `FALSE`. A first tick after joining or after `clear` has null here and never counts as a
        // landing.
        Boolean prevGround = lastOnGround.put(sp.m_20148_(), onGround);
        if (onGround && Boolean.FALSE.equals(prevGround) && !beltLocked) {
            onLanded(sp, morphPath);
        }

        // While a dying sequence is held, no other timer, including downed, crossbow or grab,
        // advances.
        if (tickDying(sp, morphPath, data, now)) return;

        if (!beltLocked) tickCombatSummon(sp, morphPath, data, now);
        // `K_WHITE` holds the tick when the creeper flash expires, set 200 ticks ahead by
        // `notifyCreeperWhite`. Once `now` reaches it the flash is turned off and fx 2 is sent;
        // before that fx 1 is re-sent every 20 ticks.
        if ((data.m_128441_(K_WHITE)) && now >= data.m_128451_(K_WHITE)) {
            notifyCreeperWhite(sp, false);
        } else if (data.m_128441_(K_WHITE) && now % 20 == 0) {
            sendFx(sp, 1);
        }

        tickDowned(sp, morphPath, data, now);

        // Pending keys are not removed here, so a timer whose deadline passes while locked fires
        // on the first unlocked tick, because each check uses `now >= deadline`.
        if (beltLocked) return;

        tickCrossbow(sp, data, now);
        tickIceThrow(sp, data, now);
        tickGrab(sp, data, now);
        tickTeleSmash(sp, data, now);
        tickLeap(sp, data, now, onGround);

        // Clone retargeting runs on ticks divisible by 10. Held-block sync is called every tick
        // but only sends when the slots changed or a periodic resend is due.
        if ("mutant_enderman".equals(morphPath)) {
            if (now % 10 == 0) tickClones(sp, data, now);
            syncHeldBlocks(sp, data);
        }
    }

    /**
     * The `K_INVULN` flag records that this class turned invulnerability on.
     * `releaseStuckInvulnerability` acts only when it is present, and turning off also removes it.
     */
    private static void setDeathInvulnerable(ServerPlayer sp, boolean on) {
        if (sp == null) return;
        if (on) {
            sp.getPersistentData().m_128379_(K_INVULN, true);
        } else {
            sp.getPersistentData().m_128473_(K_INVULN);
        }
        sp.m_20331_(on);
    }

    /**
     * Clears invulnerability left behind by a death sequence, but only when `K_INVULN` is set. If
     * `m_20147_` already reports false, only the flag is dropped. A running death sequence for an
     * active mutant morph keeps it, while a sequence whose morph is gone has its dying keys wiped
     * first. Any exception is swallowed.
     */
    public static void releaseStuckInvulnerability(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        if (sp.m_9236_() == null || sp.m_9236_().f_46443_) return;
        try {
            CompoundTag data = sp.getPersistentData();
            if (!data.m_128471_(K_INVULN)) return;

            if (!sp.m_20147_()) {
                data.m_128473_(K_INVULN);
                return;
            }

            // Spectators and creative players keep their invulnerability.
            if (sp.m_5833_() || sp.m_150110_().f_35937_) return;

            if (data.m_128441_(K_DYING_END)) {
                // A death animation is still running for the active mutant morph.
                if (isMutantMorphActive(sp)) return;

                data.m_128473_(K_DYING_END);
                data.m_128473_(K_DYING_TOTAL);
                data.m_128473_(K_DYING_X);
                data.m_128473_(K_DYING_Y);
                data.m_128473_(K_DYING_Z);
            }

            data.m_128473_(K_INVULN);
            sp.m_20331_(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * True only for a morph whose registry id has namespace `mutantmonsters` and a path accepted
     * by `isMutant`. A missing capability, no morph, no id or any exception gives false.
     */
    private static boolean isMutantMorphActive(ServerPlayer sp) {
        try {
            IMorphCapability cap = sp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null) return false;
            EntityType<?> morph = cap.getCurrentMorph();
            if (morph == null) return false;
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(morph);
            return id != null
                    && "mutantmonsters".equals(id.m_135827_())
                    && MutantMorphPolicy.isMutant(id.m_135815_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike `releaseStuckInvulnerability`, this does not require the `K_INVULN` flag. Any
     * non-spectator, non-creative player for whom `m_20147_` is true gets the dying keys and flag
     * removed and `m_20331_(false)` applied, unless a death sequence is still recorded while a
     * mutant morph is active.
     */
    public static void clearStaleInvulnerabilityOnJoin(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        if (sp.m_9236_() == null || sp.m_9236_().f_46443_) return;
        try {
            CompoundTag data = sp.getPersistentData();
            if (!sp.m_20147_()) {
                data.m_128473_(K_INVULN);
                return;
            }
            if (sp.m_5833_() || sp.m_150110_().f_35937_) return;
            if (data.m_128441_(K_DYING_END) && isMutantMorphActive(sp)) return;
            data.m_128473_(K_DYING_END);
            data.m_128473_(K_DYING_TOTAL);
            data.m_128473_(K_DYING_X);
            data.m_128473_(K_DYING_Y);
            data.m_128473_(K_DYING_Z);
            data.m_128473_(K_INVULN);
            sp.m_20331_(false);
        } catch (Throwable ignored) {
        }
    }

    public static boolean jumpAttack(ServerPlayer sp, String morphPath) {
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) return false;
        if (isDowned(sp)) return false;
        return false;
    }

    /**
     * While `isIncapacitated` holds, each tick re-applies two short effects and damps horizontal
     * motion. When it stops holding, the player stands up: the key is removed, health is set from
     * `m_21233_()`, clients get fx 4, and a message and grunt follow.
     */
    private static void tickDowned(ServerPlayer sp, String morphPath, CompoundTag data, int now) {
        if (!data.m_128441_(K_DOWNED_END)) return;
        int end = data.m_128451_(K_DOWNED_END);
        if (!MutantMorphPolicy.isIncapacitated(end, now)) {
            data.m_128473_(K_DOWNED_END);
            sp.m_21153_(sp.m_21233_());
            notifyZombieDowned(sp, false);
            sendKey(sp, "morph.ability.mutant.stand_up");
            playModSound(sp, "entity.mutant_zombie.grunt", 0.8f, 1.0f);
            return;
        }
        // Clients are reminded of the downed state with fx 3 every 60 ticks.
        if (now % 60 == 0) notifyZombieDowned(sp, true);
        int remaining = MutantMorphPolicy.downedTicksLeft(end, now);
        // Durations are capped at 40 and at 60 and renewed every tick and every 20 ticks, so the
        // effects lapse soon after the downed window ends. For example, with 25 ticks left, the
        // first effect gets 25 ticks.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, Math.min(remaining, 40), MutantMorphPolicy.downedSlownessLevel(), false, false, false));
        if (now % 20 == 0) sp.m_7292_(new MobEffectInstance(MobEffects.f_19610_, MutantMorphPolicy.downedBlindnessTicks(Math.min(remaining, 60)), 0, false, false, false));
        // Keep vertical motion but almost stop horizontal movement while downed.
        Vec3 m = sp.m_20184_();
        sp.m_20334_(m.f_82479_ * 0.1, m.f_82480_, m.f_82481_ * 0.1);
        sp.f_19864_ = true;
    }

    /**
     * Fires once `now` reaches the draw deadline. A missing `K_DRAWN_COUNT`, as left by the
     * primary skeleton ability, reads as 0 and becomes 1 straight arrow. The secondary ability
     * stores 6, which uses a 3-degree spread. Both keys are removed before shooting, so the volley
     * fires once.
     */
    private static void tickCrossbow(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_DRAWN_END)) return;
        int end = data.m_128451_(K_DRAWN_END);
        if (now < end) return;
        int count = Math.max(1, data.m_128451_(K_DRAWN_COUNT));
        data.m_128473_(K_DRAWN_END);
        data.m_128473_(K_DRAWN_COUNT);
        shootOwnArrows(sp, count, count > 1 ? 3.0 : 0.0);
    }

    /**
     * A one-shot timer set 7 ticks after the snow golem ability. The key is removed before the
     * throw, so a failed throw only reports `ice_fail` once and is not retried.
     */
    private static void tickIceThrow(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_ICE_THROW_AT)) return;
        if (now < data.m_128451_(K_ICE_THROW_AT)) return;
        data.m_128473_(K_ICE_THROW_AT);
        if (!SnowGolemMorphHandler.throwIce(sp)) {
            sendKey(sp, "morph.ability.mutant.ice_fail");
        }
    }

    /**
     * `tickSlamHold` runs first, so a slam set up by a throw in this method starts being applied
     * on the following tick. The grabbed entity is found by UUID inside a box grown by 6 blocks.
     * If it is gone or dead, the grab is dropped without a throw.
     */
    private static void tickGrab(ServerPlayer sp, CompoundTag data, int now) {
        tickSlamHold(sp, data, now);
        if (!data.m_128441_(K_GRAB_UUID)) return;
        UUID id = data.m_128342_(K_GRAB_UUID);
        int throwAt = data.m_128451_(K_GRAB_THROW_AT);
        LivingEntity grabbed = null;
        for (LivingEntity le : sp.m_284548_().m_45976_(LivingEntity.class, sp.m_20191_().m_82400_(6.0))) {
            if (le.m_20148_().equals(id)) { grabbed = le; break; }
        }
        if (grabbed == null || !grabbed.m_6084_()) {
            data.m_128473_(K_GRAB_UUID);
            data.m_128473_(K_GRAB_THROW_AT);
            return;
        }
        // On the throw tick the victim takes 10 damage, then gets the downward launch.
        // `K_SLAM_UUID` and `K_SLAM_UNTIL` (now + 12) make `tickSlamHold` repeat that velocity for
        // up to 12 ticks.
        if (MutantMorphPolicy.throwDue(now, throwAt)) {
            data.m_128473_(K_GRAB_UUID);
            data.m_128473_(K_GRAB_THROW_AT);
            grabbed.f_19802_ = 0;
            grabbed.m_6469_(sp.m_269291_().m_269075_(sp), 10.0f);
            Vec3 look = sp.m_20154_();
            grabbed.m_20334_(look.f_82479_ * 0.6, -1.2, look.f_82481_ * 0.6);
            grabbed.f_19864_ = true;
            // Keep pushing the victim into the ground for a few ticks.
            data.m_128362_(K_SLAM_UUID, grabbed.m_20148_());
            data.m_128405_(K_SLAM_UNTIL, now + 12);
            playModSound(sp, "entity.mutant_zombie.attack", 1.1f, 0.8f);
            sendKey(sp, "morph.ability.mutant.slam_ground", grabbed.m_7755_().getString());
        } else {
            // Hold the victim in front of the player until the throw.
            Vec3 look = sp.m_20154_();
            // Until the throw, the victim is placed 0.9 blocks ahead along the look vector and 1.6
            // above the player's position, with velocity zeroed every tick.
            grabbed.m_6034_(sp.m_20185_() + look.f_82479_ * 0.9, sp.m_20186_() + 1.6, sp.m_20189_() + look.f_82481_ * 0.9);
            grabbed.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            grabbed.f_19789_ = 0f;
            grabbed.f_19864_ = true;
        }
    }

    /**
     * Repeats the throw velocity (look × 0.6 horizontally, −1.2 vertically) each tick while
     * `slamActive` allows it. The slam ends early if the victim is not found alive in a box grown
     * by 12 blocks.
     */
    private static void tickSlamHold(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_SLAM_UUID)) return;
        if (!MutantMorphPolicy.slamActive(now, data.m_128451_(K_SLAM_UNTIL))) {
            data.m_128473_(K_SLAM_UUID);
            data.m_128473_(K_SLAM_UNTIL);
            return;
        }
        LivingEntity victim = findNearby(sp, data.m_128342_(K_SLAM_UUID), 12.0);
        if (victim == null) {
            data.m_128473_(K_SLAM_UUID);
            data.m_128473_(K_SLAM_UNTIL);
            return;
        }
        Vec3 look = sp.m_20154_();
        victim.m_20334_(look.f_82479_ * 0.6, -1.2, look.f_82481_ * 0.6);
        victim.f_19789_ = 0f;
        victim.f_19864_ = true;
    }

    /**
     * Returns the nearest valid entity by squared distance. `bestD` starts at range², so with
     * range 4 anything farther than 16 squared units is rejected even inside the box corners.
     * Self, dead entities, spectators, allies and the player's own tamed animals are skipped. On
     * equal distances the first one found is kept.
     */
    public static LivingEntity findGrabTarget(ServerPlayer sp, double range) {
        LivingEntity best = null;
        double bestD = range * range;
        for (LivingEntity le : sp.m_284548_().m_45976_(LivingEntity.class, sp.m_20191_().m_82400_(range))) {
            if (le == sp || !le.m_6084_() || le.m_5833_()) continue;
            if (isAllyOf(le, sp) || isOwnTamedAlly(sp, le)) continue;
            double d = le.m_20280_(sp);
            if (!MutantMorphPolicy.grabAllowed(false, false, d <= bestD)) continue;
            if (d < bestD) { bestD = d; best = le; }
        }
        return best;
    }

    /**
     * Searches an axis-aligned box grown by `range`, not a sphere, so a match can be up to range ×
     * √3 away in the corners. Only a living match is returned; otherwise null.
     */
    private static LivingEntity findNearby(ServerPlayer sp, UUID id, double range) {
        for (LivingEntity le : sp.m_284548_().m_45976_(LivingEntity.class, sp.m_20191_().m_82400_(range))) {
            if (le.m_20148_().equals(id) && le.m_6084_()) return le;
        }
        return null;
    }

    /**
     * While the victim is held, it sits 1.2 blocks ahead and 1.4 up with velocity and fall
     * distance cleared. A victim that leaves the 8-block box cancels the smash.
     */
    private static void tickTeleSmash(ServerPlayer sp, CompoundTag data, int now) {
        if (!data.m_128441_(K_TELESMASH_UUID)) return;
        UUID id = data.m_128342_(K_TELESMASH_UUID);
        int teleportAt = data.m_128451_(K_TELESMASH_AT);
        LivingEntity victim = findNearby(sp, id, 8.0);
        if (victim == null) {
            data.m_128473_(K_TELESMASH_UUID);
            data.m_128473_(K_TELESMASH_AT);
            return;
        }
        if (MutantMorphPolicy.telesmashDue(now, teleportAt)) {
            data.m_128473_(K_TELESMASH_UUID);
            data.m_128473_(K_TELESMASH_AT);
            // Teleport the victim to a random spot up to 7 blocks away horizontally.
            double nx = victim.m_20185_() + (sp.m_217043_().m_188500_() - 0.5) * 2.0 * 7.0;
            // Each horizontal offset is (r − 0.5) × 14 for r in [0,1), so it falls in [−7,7). The
            // vertical offset adds r in [0,1) plus `telesmashUp`, which depends on whether the
            // victim is a player.
            double ny = victim.m_20186_() + sp.m_217043_().m_188500_() + MutantMorphPolicy.telesmashUp(victim instanceof Player);
            double nz = victim.m_20189_() + (sp.m_217043_().m_188500_() - 0.5) * 2.0 * 7.0;
            victim.m_6021_(nx, ny, nz);
            modParticles(sp.m_284548_(), nx, ny, nz);
            sp.m_284548_().m_6263_(null, nx, ny, nz, SoundEvents.f_11913_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.2f, 0.9f + sp.m_217043_().m_188501_() * 0.2f);
            victim.f_19802_ = 0;
            // Damage uses the `piercing_mob_attack` damage type when the registry lookup succeeds.
            victim.m_6469_(modDamageSource(sp.m_284548_(), sp, "piercing_mob_attack"), 6.0f);
            sendKey(sp, "morph.ability.mutant.tele_smash", victim.m_7755_().getString());
        } else {
            Vec3 look = sp.m_20154_();
            victim.m_6034_(sp.m_20185_() + look.f_82479_ * 1.2, sp.m_20186_() + 1.4, sp.m_20189_() + look.f_82481_ * 1.2);
            victim.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            victim.f_19789_ = 0f;
            victim.f_19864_ = true;
        }
    }

    /**
     * Every mob in a 48-block box whose clone tag matches this player is aimed at the focus
     * target. If the focus is missing or is that clone itself, it falls back to the nearest
     * monster within 16 blocks. Clones with no target are left alone. `cloneShouldTeleport`
     * decides from the distance and line of sight whether a clone teleports next to its target.
     */
    private static void tickClones(ServerPlayer sp, CompoundTag data, int now) {
        LivingEntity focus = focusTarget(sp, now);

        ServerLevel level = sp.m_284548_();
        for (net.minecraft.world.entity.Entity e : level.m_45933_(sp, sp.m_20191_().m_82400_(48.0))) {
            if (!(e instanceof Mob m)) continue;
            if (!isOwnClone(m, sp)) continue;
            LivingEntity target = focus;
            if (target == null || target == m) {
                target = nearestEnemy(sp, 16.0, null);
            }
            if (target == null || target == m) continue;
            if (m.m_5448_() != target) m.m_6710_(target);
            double d = m.m_20270_(target);
            boolean canSee = m.m_21574_().m_148306_(target);
            if (MutantMorphPolicy.cloneShouldTeleport(d, canSee)) {
                double[] p = MutantMorphPolicy.cloneTeleportTarget(target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        m.m_217043_().m_188500_(), m.m_217043_().m_188500_(), m.m_217043_().m_188503_(5));
                m.m_6021_(p[0], p[1], p[2]);
                playSoundAt(level, m.m_20183_(), "entity.endersoul_clone.teleport", 1.0f, 1.0f);
            }
        }
    }

    // Prefers the entity last hit by the player, otherwise whatever the player is looking at.
    private static LivingEntity focusTarget(ServerPlayer sp, int now) {
        // The last-hit entry is only honoured before `K_LAST_HIT_AT`, which `onPlayerHit` sets 200
        // ticks after the hit. It is searched within 48 blocks, while the look fallback only
        // reaches 16.
        CompoundTag data = sp.getPersistentData();
        LivingEntity focus = null;
        if (data.m_128441_(K_LAST_HIT_UUID) && now < data.m_128451_(K_LAST_HIT_AT)) {
            focus = findNearby(sp, data.m_128342_(K_LAST_HIT_UUID), 48.0);
        }
        if (focus == null) focus = findLookTarget(sp, 16.0);
        return focus;
    }

    /**
     * Only acts when the capability's current morph path is `endersoul_clone`. It tries, in order,
     * a teleport beside the focus target, an aimed teleport along the view ray, and the shared
     * enderman random teleport. Past the morph check it always returns true.
     */
    public static boolean endersoulCloneTeleport(Player player) {
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!"endersoul_clone".equals(currentMorphPath(sp))) return false;
        ServerLevel level = sp.m_284548_();
        LivingEntity focus = focusTarget(sp, sp.f_19797_);
        if (focus != null) {
            double[] p = MutantMorphPolicy.cloneTeleportTarget(focus.m_20185_(), focus.m_20186_(), focus.m_20189_(),
                    sp.m_217043_().m_188500_(), sp.m_217043_().m_188500_(), sp.m_217043_().m_188503_(5));
            playSoundAt(level, sp.m_20183_(), "entity.endersoul_clone.teleport", 1.0f, 1.0f);
            sp.m_8999_(level, p[0], p[1], p[2], sp.m_146908_(), sp.m_146909_());
            sp.f_19789_ = 0f;
            playModSound(sp, "entity.endersoul_clone.teleport", 1.0f, 1.0f);
            return true;
        }
        if (aimedTeleport(sp) > 0.0) {
            sp.f_19789_ = 0f;
            playModSound(sp, "entity.endersoul_clone.teleport", 1.0f, 1.0f);
            return true;
        }
        MorphCommonEventHandler.morphEndermanTeleport(sp);
        sp.f_19789_ = 0f;
        return true;
    }

    private static boolean isOwnClone(net.minecraft.world.entity.Entity e, ServerPlayer owner) {
        CompoundTag d = e.getPersistentData();
        return d.m_128441_(K_CLONE_OWNER) && owner.m_20148_().equals(d.m_128342_(K_CLONE_OWNER));
    }

    /**
     * Reads a static registry field by reflection and calls its `get()` to obtain the particle
     * type. It then sends 256 particles with a spread of 1 block on each axis. Any failure, such
     * as the class being absent, is silently skipped.
     */
    private static void modParticles(ServerLevel level, double x, double y, double z) {
        try {
            Object type = Class.forName("fuzs.mutantmonsters.init.ModRegistry")
                    .getField("ENDERSOUL_PARTICLE_TYPE").get(null);
            Object particleType = type.getClass().getMethod("get").invoke(type);
            if (particleType instanceof net.minecraft.core.particles.ParticleOptions part) {
                level.m_8767_(part, x, y, z, 256, 1.0, 1.0, 1.0, 0.05);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a damage source from the `mutantmonsters` damage type named by `msgId`, with the
     * player as both direct and causing entity. If the registry or key lookup throws, it uses the
     * same player attack source that `tickGrab` uses.
     */
    private static net.minecraft.world.damagesource.DamageSource modDamageSource(net.minecraft.server.level.ServerLevel level, ServerPlayer sp, String msgId) {
        try {
            var reg = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_);
            var holder = reg.m_246971_(
                    net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_,
                            new net.minecraft.resources.ResourceLocation("mutantmonsters", msgId)));
            return new net.minecraft.world.damagesource.DamageSource(holder, sp, sp);
        } catch (Throwable t) {
            return sp.m_269291_().m_269075_(sp);
        }
    }

    /**
     * Primary ability dispatch. `clearPendingAbilities` runs before the switch, so triggering any
     * ability, even an unknown path that then returns false, cancels a pending crossbow draw and a
     * pending tele-smash. Returns true only when the ability was actually started.
     */
    public static boolean ability(Player player, String morphPath) {
        if (!(player instanceof ServerPlayer sp)) return false;
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) return false;
        CompoundTag data = sp.getPersistentData();
        int now = sp.f_19797_;

        if (isDowned(sp)) { sendKey(sp, "morph.ability.mutant.unconscious_wait"); return false; }

        clearPendingAbilities(data);

        switch (morphPath) {
            case "mutant_zombie": {
                seismicWave(sp);
                setAnimationWindow(sp, 40);
                // This is the only cooldown given in milliseconds (500 ms); the others use whole
                // seconds through `applyCooldown`.
                applyCooldownMillis(sp, morphPath, 500);
                return true;
            }

            case "mutant_creeper": {
                Vec3 look = sp.m_20154_();
                // Launches with 1.15 upward and 0.35 × look horizontally. `K_LEAP_STAGE` 1 then
                // moves to 2 once airborne and explodes on the next ground contact. If the player
                // never leaves the ground, the stage stays 1.
                sp.m_20334_(look.f_82479_ * 0.35, 1.15, look.f_82481_ * 0.35);
                sp.f_19864_ = true;
                // The explosion is triggered on landing by tickLeap.
                data.m_128405_(K_LEAP_STAGE, 1);
                playModSound(sp, "entity.mutant_creeper.charge", 1.0f, 1.0f);
                notifyCreeperWhite(sp, true);
                sendKey(sp, "morph.ability.mutant.jump_explode");
                applyCooldown(sp, morphPath, 10);
                return true;
            }

            case "mutant_skeleton": {
                // The crossbow needs an empty main hand. The draw ends 26 ticks later with no
                // count stored, so `tickCrossbow` fires a single arrow. The message argument is
                // `Math.round(13) / 10.0`, which is 1.3.
                if (!sp.m_21205_().m_41619_()) {
                    sendKey(sp, "morph.ability.mutant.crossbow_empty_hand");
                    return false;
                }
                data.m_128405_(K_DRAWN_END, now + 26);
                setAnimationWindow(sp, 32);
                applyCooldown(sp, morphPath, 3);
                sendKey(sp, "morph.ability.mutant.crossbow_draw",
                        Math.round(1.3 * 10) / 10.0);
                return true;
            }

            case "mutant_snow_golem": {
                sendFx(sp, 6);
                data.m_128405_(K_ICE_THROW_AT, now + 7);
                applyCooldown(sp, morphPath, 1);
                return true;
            }

            case "spider_pig": {
                Vec3 look = sp.m_20154_();
                LivingEntity target = findLookTarget(sp, 10.0);
                Vec3 dir = look;
                // When an entity is in view within 10 blocks, the leap turns toward it on the
                // horizontal plane, unless it is almost directly above or below. Its block
                // position is stored for `onLanded`. A web is also placed at the takeoff block
                // right away.
                if (target != null) {
                    Vec3 toT = target.m_20182_().m_82546_(sp.m_20182_());
                    if (toT.m_165925_() > 0.0001) {
                        dir = new Vec3(toT.f_82479_, 0, toT.f_82481_).m_82541_();
                    }
                    data.m_128405_(K_WEB_TARGET_X, target.m_20183_().m_123341_());
                    data.m_128405_(K_WEB_TARGET_Y, target.m_20183_().m_123342_());
                    data.m_128405_(K_WEB_TARGET_Z, target.m_20183_().m_123343_());
                }
                sp.m_20334_(dir.f_82479_ * 0.55, 0.85, dir.f_82481_ * 0.55);
                sp.f_19864_ = true;
                data.m_128379_(K_WEB_ON_LAND, true);
                placeWebAt(sp.m_9236_(), sp.m_20183_());
                playModSound(sp, "entity.spider_pig.ambient", 1.0f, 1.1f);
                applyCooldown(sp, morphPath, 3);
                return true;
            }

            case "mutant_enderman": {
                if (!sp.m_21205_().m_41619_()) {
                    sendKey(sp, "morph.ability.mutant.clone_empty_hand");
                    return false;
                }
                // Spawns up to six clones and debuffs nearby entities in the same activation. The
                // message includes the debuff note only when at least one entity was affected.
                int spawned = clone(sp);
                int debuffed = screamDebuff(sp);
                setAnimationWindow(sp, 40);
                applyCooldown(sp, morphPath, 20);
                String debuffNote = debuffed > 0
                        ? Component.m_237110_("morph.ability.mutant.cloned_debuffed", debuffed).getString() : "";
                send(sp, Component.m_237110_("morph.ability.mutant.cloned", spawned, debuffNote, 20));
                return true;
            }

            default:
                return false;
        }
    }

    /**
     * Returns true when the hurt event was cancelled. Checks run in order: a downed player takes
     * no damage. One pending `K_DYING_DONE` lets a finishing blow through and is consumed. A morph
     * with a death sequence cancels all damage while the sequence runs. Otherwise only damage at
     * or above current health, from a source `m_6673_` does not reject, starts a new sequence.
     */
    public static boolean onLethalHurt(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return false;
        if (!isEnabled()) return false;
        CompoundTag data = sp.getPersistentData();

        if (MutantMorphPolicy.downedImmune(isDowned(sp))) {
            sp.m_21153_(Math.max(1f, sp.m_21223_()));
            e.setCanceled(true);
            return true;
        }

        // The finishing damage of a completed death sequence goes through once.
        if (data.m_128471_(K_DYING_DONE)) { data.m_128473_(K_DYING_DONE); return false; }

        String path = currentMorphPath(sp);
        if (path == null || !MutantMorphPolicy.deathSequence(path)) return false;

        if (data.m_128441_(K_DYING_END)) { e.setCanceled(true); return true; }

        if (e.getAmount() < sp.m_21223_()) return false;

        if (sp.m_6673_(e.getSource())) return false;

        // The wait is at least 1 tick. The end is stored as level game time, for example 5000 +
        // 100 = 5100, and the message shows whole seconds as `wait / 20`, here 5.
        int wait = Math.max(1, MutantMorphPolicy.deathWaitTicks(path));
        data.m_128356_(K_DYING_END, sp.m_284548_().m_46467_() + wait);
        data.m_128405_(K_DYING_TOTAL, wait);
        data.m_128473_(K_FRAG_DONE);
        data.m_128347_(K_DYING_X, sp.m_20185_());
        data.m_128347_(K_DYING_Y, sp.m_20186_());
        data.m_128347_(K_DYING_Z, sp.m_20189_());
        sp.m_21153_(Math.max(1f, sp.m_21223_()));
        setDeathInvulnerable(sp, true);
        e.setCanceled(true);
        if ("mutant_creeper".equals(path)) playModSound(sp, "entity.mutant_creeper.death", 1.6f, 1.0f);
        notifyDeathAnimation(sp);
        int secs = wait / 20;
        sendKey(sp, "mutant_creeper".equals(path)
                ? "morph.ability.mutant.death_creeper" : "morph.ability.mutant.death_soul", secs);
        return true;
    }

    // Returns true while the death sequence holds the player in place.
    private static boolean tickDying(ServerPlayer sp, String path, CompoundTag data, int now) {
        if (!data.m_128441_(K_DYING_END)) return false;
        long gameTime = sp.m_284548_().m_46467_();
        long end = data.m_128454_(K_DYING_END);
        if (MutantMorphPolicy.deathWaiting((int) Math.min(gameTime, Integer.MAX_VALUE),
                (int) Math.min(end, Integer.MAX_VALUE))) {
            double x = data.m_128459_(K_DYING_X);
            double y = data.m_128459_(K_DYING_Y);
            double z = data.m_128459_(K_DYING_Z);
            int total = Math.max(1, data.m_128451_(K_DYING_TOTAL));
            int elapsed = (int) Math.max(0, total - Math.max(0, end - gameTime));
            double sx = 0.0;
            double sz = 0.0;
            if ("mutant_creeper".equals(path)) {
                sx = MutantMorphPolicy.deathShakeOffset(sp.m_217043_().m_188503_(1000));
                sz = MutantMorphPolicy.deathShakeOffset(sp.m_217043_().m_188503_(1000));
            }
            // The player is moved back to the stored spot only when more than 1e-4 squared blocks
            // away. A mutant creeper adds a random shake offset on each horizontal axis every
            // tick.
            if (sp.m_20275_(x + sx, y, z + sz) > 1e-4)
                sp.f_8906_.m_9774_(x + sx, y, z + sz, sp.m_146908_(), sp.m_146909_());
            if ("mutant_enderman".equals(path)) {
                // `K_FRAG_DONE` marks that the fragment phase reached 60 elapsed ticks, which
                // stops `onPlayerDeath` from adding its own 14 fragments. The death sound plays
                // once at 80 elapsed ticks.
                if (!data.m_128471_(K_FRAG_DONE) && elapsed >= 60) {
                    data.m_128379_(K_FRAG_DONE, true);
                }
                int k = MutantMorphPolicy.deathFragmentCount(elapsed, sp.m_217043_().m_188503_(3));
                if (k > 0) spawnDeathFragments(sp, k);
                if (elapsed >= 80 && !data.m_128471_(K_FRAG_SOUND)) {
                    data.m_128379_(K_FRAG_SOUND, true);
                    playModSound(sp, "entity.mutant_enderman.death", 1.4f, 0.8f);
                }
            }
            sp.m_20256_(Vec3.f_82478_);
            sp.f_19864_ = true;
            sp.f_19789_ = 0f;
            sp.m_21153_(Math.max(1f, sp.m_21223_()));
            // Health, zero velocity and invulnerability are re-applied every tick of the wait, not
            // just once at the start.
            setDeathInvulnerable(sp, true);
            // Pull nearby non-allied entities towards the dying player.
            for (LivingEntity le : sp.m_284548_().m_45976_(LivingEntity.class, sp.m_20191_().m_82400_(8.0))) {
                if (le == sp || !le.m_6084_() || le.m_5833_() || isAllyOf(le, sp)) continue;
                Vec3 to = sp.m_20182_().m_82546_(le.m_20182_());
                // Each entity that passes `deathPullApplies` gains 0.06 horizontal velocity toward
                // the player per tick; vertical velocity is left unchanged.
                if (!MutantMorphPolicy.deathPullApplies(to.m_82556_(), 8.0)) continue;
                Vec3 pull = to.m_82541_().m_82490_(0.06);
                le.m_20256_(le.m_20184_().m_82520_(pull.f_82479_, 0, pull.f_82481_));
                le.f_19864_ = true;
            }
            return true;
        }
        // After the keys are cleared and invulnerability is removed, `K_DYING_DONE` lets the
        // following `Float.MAX_VALUE` damage pass `onLethalHurt` once. `K_DYING_FINISHED` makes
        // `onPlayerDeath` finish the death instead of starting another sequence.
        data.m_128473_(K_DYING_END);
        data.m_128473_(K_DYING_X);
        data.m_128473_(K_DYING_Y);
        data.m_128473_(K_DYING_Z);
        data.m_128473_(K_DYING_TOTAL);
        setDeathInvulnerable(sp, false);
        data.m_128379_(K_DYING_DONE, true);
        data.m_128379_(K_DYING_FINISHED, true);
        sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE);
        return true;
    }

    private static void notifyDeathAnimation(ServerPlayer sp) {
        sp.getPersistentData().m_128379_(K_DEATH_RAMP, true);
        sendFx(sp, 0);
    }

    private static void notifyDeathRampEnd(ServerPlayer sp) {
        if (!sp.getPersistentData().m_128471_(K_DEATH_RAMP)) return;
        sp.getPersistentData().m_128473_(K_DEATH_RAMP);
        sendFx(sp, 5);
    }

    /**
     * Turning the flash on stores an expiry 200 ticks ahead and sends fx 1; turning it off removes
     * the key and sends fx 2. `tick` clears the flash when the expiry passes.
     */
    private static void notifyCreeperWhite(ServerPlayer sp, boolean on) {
        CompoundTag data = sp.getPersistentData();
        if (on) {
            data.m_128405_(K_WHITE, sp.f_19797_ + 200);
        } else {
            data.m_128473_(K_WHITE);
        }
        sendFx(sp, on ? 1 : 2);
    }

    public static void creeperFlash(ServerPlayer sp, boolean on) {
        if (sp == null) return;
        notifyCreeperWhite(sp, on);
    }

    /**
     * fx 3 is sent while downed and fx 4 on standing up. Across the class, fx 0, 1, 2, 5 and 6 are
     * sent from `notifyDeathAnimation`, `notifyCreeperWhite`, `notifyDeathRampEnd` and the snow
     * golem ability.
     */
    private static void notifyZombieDowned(ServerPlayer sp, boolean on) {
        sendFx(sp, on ? 3 : 4);
    }

    /**
     * Sends to the player and every client tracking the player. Send failures are swallowed.
     */
    private static void sendFx(ServerPlayer sp, int fx) {
        try {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                    new MutantDeathAnimPacket(sp.m_20148_(), fx));
        } catch (Throwable ignored) {
        }
    }

    public static String morphPathOf(ServerPlayer sp) {
        return currentMorphPath(sp);
    }

    /**
     * Picks up the block under the view ray for the enderman family, which requires an empty main
     * hand. `pickUpBlock` also returns null during its 4-tick window, so the second
     * `pickupAllowed` check keeps a blocked repeat press from showing the `look_block` hint.
     */
    public static boolean primary(ServerPlayer sp, String morphPath) {
        if (!isEnabled() || !MutantMorphPolicy.isEndermanFamily(morphPath)) {
            LOGGER.info("[MutPick] paket atlandi: enabled={} enderman={}",
                    isEnabled(), MutantMorphPolicy.isEndermanFamily(morphPath));
            return false;
        }
        if (!sp.m_21205_().m_41619_()) { sendKey(sp, "morph.ability.mutant.empty_hand"); LOGGER.info("[MutPick] paket atlandi: el dolu (esya)"); return false; }
        BlockState got = pickUpBlock(sp, null);
        if (got != null) {
            announcePickup(sp, got, "paket");
            return true;
        }
        // Stay silent while the pickup cooldown is still running.
        if (!MutantMorphPolicy.pickupAllowed(sp.f_19797_, sp.getPersistentData().m_128451_(K_PICKUP_AT))) {
            return false;
        }
        sendKey(sp, "morph.ability.mutant.look_block");
        return false;
    }

    private static void announcePickup(ServerPlayer sp, BlockState got, String via) {
        sendKey(sp, "morph.ability.mutant.block_picked",
                heldBlockCount(sp), got.m_60734_().m_49954_().getString());
        LOGGER.info("[MutPick] {} yoluyla alindi: {} (toplam {})",
                via, got.m_60734_().m_49954_().getString(), heldBlockCount(sp));
    }

    /**
     * Same pickup with a block position supplied from the caller. All checks, including the belt
     * restriction and free slot, are done here before `pickUpBlock`, and each rejection only logs.
     */
    public static void serverFallbackPickup(ServerPlayer sp, String morphPath, BlockPos target) {
        if (!isEnabled()) { LOGGER.info("[MutPick] ag atlandi: yetenekler kapali"); return; }
        if (BeltRestrictions.blocksAbility(sp)) { LOGGER.info("[MutPick] ag atlandi: Chemical X emilmemis"); return; }
        if (!MutantMorphPolicy.isEndermanFamily(morphPath)) { LOGGER.info("[MutPick] ag atlandi: enderman degil ({})", morphPath); return; }
        if (!sp.m_21205_().m_41619_()) { LOGGER.info("[MutPick] ag atlandi: el dolu (esya)"); return; }
        if (!MutantMorphPolicy.heldSlotFree(heldBlockCount(sp))) { LOGGER.info("[MutPick] ag atlandi: eller dolu"); return; }
        BlockState got = pickUpBlock(sp, target);
        if (got != null) announcePickup(sp, got, "sunucu-ag");
    }

    /**
     * `heldSlotChosen` picks a slot from the client's slot and a random value; a negative result
     * means nothing to throw. The slot is emptied and saved before the entity is created, so a
     * creation failure still loses the held block.
     */
    public static boolean throwHeldBlock(ServerPlayer sp, int clientSlot) {
        if (!isEnabled()) return false;
        CompoundTag data = sp.getPersistentData();
        int[] held = heldStates(data);
        int slot = MutantMorphPolicy.heldSlotChosen(held, clientSlot,
                sp.m_217043_().m_188500_());
        if (slot < 0) return false;
        int stateId = held[slot];
        held[slot] = 0;
        putHeldStates(data, held);
        net.minecraft.world.entity.Entity tb = createThrowableBlock(sp, Block.m_49803_(stateId));
        if (tb == null) return false;
        // Fall back to a plain launch when the mod's throw method is unavailable.
        if (!invokePrivate(tb, "throwBlock", LivingEntity.class, sp)) {
            Vec3 look = sp.m_20154_();
            double speed = 1.4F;
            tb.m_20334_(look.f_82479_ * speed, look.f_82480_ * speed + 0.1, look.f_82481_ * speed);
            tb.f_19864_ = true;
        }
        modSetOwner(tb, sp);
        sp.m_284548_().m_7967_(tb);
        setAnimationWindow(sp, 40);
        return true;
    }

    /**
     * Each stored block state becomes a block entity at eye height with no launch velocity set
     * here; then all slots are cleared. `clear` calls it when a morph with held blocks is left.
     */
    private static void releaseHeldBlocks(ServerPlayer sp) {
        CompoundTag data = sp.getPersistentData();
        int[] held = heldStates(data);
        if (MutantMorphPolicy.heldCount(held) == 0) return;
        for (int sid : held) {
            if (sid == 0) continue;
            net.minecraft.world.entity.Entity tb = createThrowableBlock(sp, Block.m_49803_(sid));
            if (tb != null) { modSetOwner(tb, sp); sp.m_284548_().m_7967_(tb); }
        }
        putHeldStates(data, new int[0]);
    }

    /**
     * Builds the mod's throwable block through its constructor taking `Player`, `BlockState` and
     * `BlockPos`. It places the block 0.3 below eye height, detaches the owner and calls
     * `setHeld(false)`. Returns null for a null or air state and for any reflection failure.
     * Callers assign the owner again with `modSetOwner` after creation.
     */
    private static net.minecraft.world.entity.Entity createThrowableBlock(ServerPlayer sp, BlockState state) {
        if (state == null || state.m_60795_()) return null;
        try {
            Class<?> cls = Class.forName("fuzs.mutantmonsters.world.entity.projectile.ThrowableBlock");
            java.lang.reflect.Constructor<?> ctor = cls.getConstructor(Player.class, BlockState.class, BlockPos.class);
            Object e = ctor.newInstance(sp, state, sp.m_20183_());
            if (!(e instanceof net.minecraft.world.entity.Entity ent)) return null;
            Vec3 eye = sp.m_146892_();
            ent.m_6034_(eye.f_82479_, eye.f_82480_ - 0.3, eye.f_82481_);
            detachOwner(ent);
            invokePrivate(ent, "setHeld", boolean.class, false);
            return ent;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Aims at the target's mid-height and adds half the horizontal distance to the vertical
     * component. For example, a target 8 blocks away at the same height gives (8, 4, 0), about 27
     * degrees upward, shot at speed 0.9. Without a living target, the block follows the look
     * vector.
     */
    public static boolean launchBlock(ServerPlayer sp, BlockState state, LivingEntity target) {
        net.minecraft.world.entity.Entity tb = createThrowableBlock(sp, state);
        if (tb == null) return false;
        Vec3 dir;
        double speed = 0.9F;
        double arc = 0.0;
        if (target != null && target.m_6084_()) {
            // Aim at the target's middle and lift the shot with distance.
            Vec3 aimAt = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
            Vec3 to = aimAt.m_82546_(tb.m_20182_());
            double hd = Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_);
            dir = to;
            arc = hd * 0.5;
        } else {
            dir = sp.m_20154_();
        }
        if (tb instanceof net.minecraft.world.entity.projectile.Projectile proj) {
            proj.m_6686_(dir.f_82479_, dir.f_82480_ + arc, dir.f_82481_, (float) speed, 1.0f);
        } else {
            tb.m_20256_(dir.m_82541_().m_82490_(speed));
        }
        modSetOwner(tb, sp);
        sp.m_284548_().m_7967_(tb);
        return true;
    }

    /**
     * Secondary ability dispatch; a downed player gets no response. The zombie and skeleton share
     * the cooldown key pattern `path + "_secondary"`. Remaining milliseconds are shown as `cd /
     * 1000 + 1` seconds, so 2500 ms shows 3.
     */
    public static boolean secondary(ServerPlayer sp, String morphPath, Entity target) {
        if (!isEnabled() || !MutantMorphPolicy.isMutant(morphPath)) return false;
        if (isDowned(sp)) return false;
        switch (morphPath) {
            case "mutant_skeleton": {
                long cd = MorphManager.getAbilityCooldownRemaining(sp.m_20148_(), morphPath + "_secondary");
                if (cd > 0) {
                    sendKey(sp, "morph.ability.mutant.secondary_cooldown", (cd / 1000) + 1);
                    return false;
                }
                if (!sp.m_21205_().m_41619_()) {
                    sendKey(sp, "morph.ability.mutant.crossbow_empty_hand");
                    return false;
                }
                // Leap backwards and fire a volley once the draw finishes.
                Vec3 look = sp.m_20154_();
                // Backward leap of 0.62 × look horizontally and 0.42 up. The draw ends 24 ticks
                // later and `K_DRAWN_COUNT` 6 makes `tickCrossbow` fire six spread arrows.
                sp.m_20334_(-look.f_82479_ * 0.62, 0.42, -look.f_82481_ * 0.62);
                sp.f_19864_ = true;
                CompoundTag d = sp.getPersistentData();
                d.m_128405_(K_DRAWN_END, sp.f_19797_ + 24);
                d.m_128405_(K_DRAWN_COUNT, 6);
                setAnimationWindow(sp, 30);
                applyCooldown(sp, morphPath + "_secondary", 10);
                sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_11841_, SoundSource.HOSTILE, 1.0f, 1.0f);
                sendKey(sp, "morph.ability.mutant.multi_shot", 6, 10);
                return true;
            }
            case "mutant_zombie": {
                long cd = MorphManager.getAbilityCooldownRemaining(sp.m_20148_(), morphPath + "_secondary");
                if (cd > 0) {
                    sendKey(sp, "morph.ability.mutant.secondary_cooldown", (cd / 1000) + 1);
                    return false;
                }
                LivingEntity victim = findGrabTarget(sp, 4.0);
                if (victim == null) {
                    sendKey(sp, "morph.ability.mutant.no_grab_target");
                    return false;
                }
                Vec3 look = sp.m_20154_();
                CompoundTag d = sp.getPersistentData();
                // The victim is held by `tickGrab` for 20 ticks and then thrown. The player lunges
                // toward the victim horizontally at 1.1 with 0.9 up; the 0.001 floor keeps the
                // normalisation from dividing by zero when both stand at the same spot.
                d.m_128362_(K_GRAB_UUID, victim.m_20148_());
                d.m_128405_(K_GRAB_THROW_AT, sp.f_19797_ + 20);
                // Lunge towards the victim.
                sp.m_20256_(Vec3.f_82478_);
                Vec3 horiz = new Vec3(victim.m_20185_() - sp.m_20185_(), 0.0,
                        victim.m_20189_() - sp.m_20189_());
                double hl = Math.max(0.001, horiz.m_82553_());
                horiz = horiz.m_82490_(1.0 / hl);
                sp.m_20334_(horiz.f_82479_ * 1.1, 0.9, horiz.f_82481_ * 1.1);
                sp.f_19864_ = true;
                faceTarget(sp, victim);
                victim.m_20256_(Vec3.f_82478_);
                victim.f_19789_ = 0f;
                victim.f_19864_ = true;
                setAnimationWindow(sp, 40);
                applyCooldown(sp, morphPath + "_secondary", 10);
                playModSound(sp, "entity.mutant_zombie.grunt", 1.0f, 0.8f);
                sendKey(sp, "morph.ability.mutant.grabbed_slam",
                        victim.m_7755_().getString(), 10);
                return true;
            }
            case "mutant_enderman": {
                // With an empty hand, the entity in view within 4 blocks is preferred, else the
                // nearest grab target. The tele-smash starts only when `telesmashGrabs` agrees,
                // given whether that target is within 4 blocks (16 squared). Otherwise control
                // falls through to the direct-strike and teleport branches.
                if (sp.m_21205_().m_41619_()) {
                    LivingEntity tgt = findLookTarget(sp, 4.0);
                    if (tgt == null) tgt = findGrabTarget(sp, 4.0);
                    if (MutantMorphPolicy.telesmashGrabs(tgt != null,
                            tgt != null && tgt.m_20280_(sp) <= 16)) {
                        startTeleSmash(sp, tgt);
                        return true;
                    }
                }
                if (target instanceof LivingEntity le) {
                    if (!sp.m_21205_().m_41619_()) return false;
                    // Teleport in front of the target and strike it.
                    Vec3 front = le.m_20182_().m_82549_(le.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.2));
                    sp.m_6021_(front.f_82479_, le.m_20186_(), front.f_82481_);
                    faceTarget(sp, le);
                    AttributeInstance ad = sp.m_21051_(Attributes.f_22281_);
                    // Damage comes from `meleeDamage` with the attribute value, or 0 when the
                    // attribute is missing. The knockback velocity is `kb` along the horizontal
                    // direction away from the player, plus 0.6 × `kb` upward.
                    float dmg = MutantMorphPolicy.meleeDamage(ad == null ? 0f : (float) ad.m_22135_(), false);
                    double kb = MutantMorphPolicy.meleeKnockback(false, sp.m_217043_().m_188500_());
                    le.f_19802_ = 0;
                    le.m_6469_(sp.m_269291_().m_269075_(sp), dmg);
                    Vec3 kbDir = le.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1);
                    double len = Math.max(0.001, kbDir.m_82553_());
                    Vec3 v = new Vec3(kbDir.f_82479_ / len * kb, kb * 0.6, kbDir.f_82481_ / len * kb);
                    le.m_20256_(v);
                    le.f_19864_ = true;
                    setAnimationWindow(sp, 40);
                    sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                            SoundEvents.f_12316_, net.minecraft.sounds.SoundSource.HOSTILE, 1.0f, 0.9f);
                    sendKey(sp, "morph.ability.mutant.instant_strike");
                    return true;
                }
                // With no entity to strike, a positive aimed-teleport distance means success.
                // Otherwise the shared enderman random teleport runs and the `no_safe_spot`
                // message is shown. Both paths return true.
                double aimed = aimedTeleport(sp);
                if (aimed <= 0.0) {
                    MorphCommonEventHandler.morphEndermanTeleport(sp);
                    sendKey(sp, "morph.ability.mutant.no_safe_spot");
                } else {
                    sendKey(sp, "morph.ability.mutant.teleported");
                }
                playModSound(sp, "entity.mutant_enderman.teleport", 1.0f, 1.0f);
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Stores the victim and a teleport deadline 18 ticks ahead, which `tickTeleSmash` consumes. It
     * applies a 20-tick effect at amplifier 5 and a second effect whose length
     * `telesmashNauseaTicks` derives from a random value below 160.
     */
    private static void startTeleSmash(ServerPlayer sp, LivingEntity victim) {
        CompoundTag d = sp.getPersistentData();
        d.m_128362_(K_TELESMASH_UUID, victim.m_20148_());
        d.m_128405_(K_TELESMASH_AT, sp.f_19797_ + 18);
        addEffect(victim, MobEffects.f_19597_, 20, 5);
        int nausea = MutantMorphPolicy.telesmashNauseaTicks(sp.m_217043_().m_188503_(160));
        addEffect(victim, MobEffects.f_19604_, nausea, 1);
        faceTarget(sp, victim);
        setAnimationWindow(sp, 40);
        playModSound(sp, "entity.mutant_enderman.scream", 0.8f, 1.0f);
        sendKey(sp, "morph.ability.mutant.grabbed_tele_slam",
                victim.m_7755_().getString());
    }

    /**
     * Called when the player hits an entity. It records the hit tick for the 100-tick combat
     * window and starts the window if none is running, then runs the per-morph hit effect: creeper
     * hit counting and minion spawning, a web at the victim for the spider pig, or a 200-tick
     * focus mark for enderman clones.
     */
    public static void onPlayerHit(Player attacker, LivingEntity victim) {
        if (!(attacker instanceof ServerPlayer sp)) return;
        if (BeltRestrictions.blocksAbility(sp)) return;
        String path = currentMorphPath(sp);
        if (path == null || !isEnabled() || !MutantMorphPolicy.isMutant(path)) return;
        CompoundTag data = sp.getPersistentData();
        data.m_128405_(K_COMBAT_HIT_AT, sp.f_19797_);
        if (data.m_128451_(K_COMBAT_SINCE) <= 0) data.m_128405_(K_COMBAT_SINCE, sp.f_19797_);
        switch (path) {
            case "mutant_creeper": {
                int hits = data.m_128451_(K_HITS) + 1;
                data.m_128405_(K_HITS, hits);
                int minions = countMinions(sp);
                if (MutantMorphPolicy.minionSpawnDue(hits, minions)) {
                    data.m_128405_(K_HITS, 0);
                    spawnMinion(sp, victim);
                }
                break;
            }
            case "spider_pig": {
                placeWebAt(sp.m_9236_(), victim.m_20183_());
                break;
            }
            case "mutant_enderman": {
                // Remember the victim so clones focus on it for a while.
                data.m_128362_(K_LAST_HIT_UUID, victim.m_20148_());
                data.m_128405_(K_LAST_HIT_AT, sp.f_19797_ + 200);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true when death is intercepted. The first branch starts a death sequence if the
     * morph has one and none is running or just finished. Otherwise the finish runs: the finished
     * flag and death ramp are cleared, enderman fragments spawn if the fragment phase never
     * reached 60 ticks, and a mutant zombie may revive. A mutant creeper explodes unless
     * belt-locked.
     */
    public static boolean onPlayerDeath(ServerPlayer sp, String path) {
        if (!isEnabled() || path == null) return false;
        CompoundTag data = sp.getPersistentData();
        if (MutantMorphPolicy.deathWaitTicks(path) > 0
                && !data.m_128471_(K_DYING_FINISHED) && !data.m_128441_(K_DYING_END)) {
            int wait = MutantMorphPolicy.deathWaitTicks(path);
            data.m_128356_(K_DYING_END, sp.m_284548_().m_46467_() + wait);
            data.m_128405_(K_DYING_TOTAL, wait);
            data.m_128473_(K_FRAG_DONE);
            data.m_128473_(K_FRAG_SOUND);
            data.m_128347_(K_DYING_X, sp.m_20185_());
            data.m_128347_(K_DYING_Y, sp.m_20186_());
            data.m_128347_(K_DYING_Z, sp.m_20189_());
            sp.m_21153_(Math.max(1f, sp.m_21223_()));
            setDeathInvulnerable(sp, true);
            if ("mutant_creeper".equals(path)) playModSound(sp, "entity.mutant_creeper.death", 1.6f, 1.0f);
            notifyDeathAnimation(sp);
            sendKey(sp, "morph.ability.mutant.death_anim", wait / 20);
            return true;
        }
        if (data.m_128471_(K_DYING_FINISHED)) data.m_128473_(K_DYING_FINISHED);
        notifyDeathRampEnd(sp);
        if ("mutant_enderman".equals(path) && !data.m_128471_(K_FRAG_DONE)) {
            spawnDeathFragments(sp, 14);
            playModSound(sp, "entity.mutant_enderman.death", 1.4f, 0.8f);
        }
        if ("mutant_zombie".equals(path)) {
            int used = data.m_128451_(K_REVIVES_USED);
            // A revive sets health to a quarter of `m_21233_()`, at least 1, and starts a 200-tick
            // downed window. For example, with 3 revives allowed and 0 used, the message reports 2
            // left.
            if (MutantMorphPolicy.canRevive(used, zombieRevives())) {
                data.m_128405_(K_REVIVES_USED, used + 1);
                data.m_128405_(K_DOWNED_END, sp.f_19797_ + 200);
                sp.m_21153_(Math.max(1f, sp.m_21233_() * 0.25f));
                notifyZombieDowned(sp, true);
                playModSound(sp, "entity.mutant_zombie.roar", 1.3f, 0.8f);
                sendKey(sp, "morph.ability.mutant.unconscious_revive", zombieRevives() - (used + 1));
                return true;
            }
        } else if ("mutant_creeper".equals(path)) {
            // Radius 8 with up to 24 extra damage, and block breaking when the game rule allows
            // it.
            if (!BeltRestrictions.blocksAbility(sp)) explode(sp, 8.0f, 24.0f, true);
            notifyCreeperWhite(sp, false);
        }
        return false;
    }

    /**
     * Removes every per-player key and the landing record. Held blocks are dropped as entities and
     * then re-synced: removing `K_HOLD_SENT` forces `syncHeldBlocks` to send the empty state. A
     * death sequence still running is finished immediately with lethal damage.
     */
    public static void clear(ServerPlayer sp, String path) {
        CompoundTag data = sp.getPersistentData();
        if (data.m_128441_(K_DOWNED_END)) {
            data.m_128473_(K_DOWNED_END);
            notifyZombieDowned(sp, false);
        }
        if (data.m_128441_(K_DRAWN_END)) data.m_128473_(K_DRAWN_END);
        if (data.m_128441_(K_DRAWN_COUNT)) data.m_128473_(K_DRAWN_COUNT);
        if (data.m_128441_(K_PICKUP_AT)) data.m_128473_(K_PICKUP_AT);
        if (data.m_128441_(K_DYING_TOTAL)) data.m_128473_(K_DYING_TOTAL);
        if (data.m_128441_(K_DYING_FINISHED)) data.m_128473_(K_DYING_FINISHED);
        if (data.m_128441_(K_FRAG_DONE)) data.m_128473_(K_FRAG_DONE);
        if (data.m_128441_(K_FRAG_SOUND)) data.m_128473_(K_FRAG_SOUND);
        if (data.m_128441_(K_ALLY_CALL)) data.m_128473_(K_ALLY_CALL);
        if (data.m_128441_(K_LEAP_STAGE)) data.m_128473_(K_LEAP_STAGE);
        if (data.m_128441_(K_GRAB_UUID)) data.m_128473_(K_GRAB_UUID);
        if (data.m_128441_(K_GRAB_THROW_AT)) data.m_128473_(K_GRAB_THROW_AT);
        if (data.m_128441_(K_DYING_END)) {
            // Leaving the morph mid-sequence finishes the death immediately.
            data.m_128473_(K_DYING_END);
            setDeathInvulnerable(sp, false);
            // `K_DYING_DONE` lets the lethal damage pass `onLethalHurt`. Any flag not consumed by
            // that call is removed on the next line.
            data.m_128379_(K_DYING_DONE, true);
            sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE);
        }
        if (data.m_128441_(K_DYING_DONE)) data.m_128473_(K_DYING_DONE);
        if (data.m_128441_(K_COMBAT_SINCE)) data.m_128473_(K_COMBAT_SINCE);
        if (data.m_128441_(K_COMBAT_HIT_AT)) data.m_128473_(K_COMBAT_HIT_AT);
        if (data.m_128441_(K_COMBAT_SUMMON_AT)) data.m_128473_(K_COMBAT_SUMMON_AT);
        if (data.m_128441_(K_WHITE)) { data.m_128473_(K_WHITE); sendFx(sp, 2); }
        notifyDeathRampEnd(sp);
        if (data.m_128441_(K_ICE_THROW_AT)) data.m_128473_(K_ICE_THROW_AT);
        if (data.m_128441_(K_SLAM_UUID)) data.m_128473_(K_SLAM_UUID);
        if (data.m_128441_(K_SLAM_UNTIL)) data.m_128473_(K_SLAM_UNTIL);
        if (data.m_128441_(K_TELESMASH_UUID)) data.m_128473_(K_TELESMASH_UUID);
        if (data.m_128441_(K_TELESMASH_AT)) data.m_128473_(K_TELESMASH_AT);
        if (data.m_128441_(K_LAST_HIT_UUID)) data.m_128473_(K_LAST_HIT_UUID);
        if (data.m_128441_(K_LAST_HIT_AT)) data.m_128473_(K_LAST_HIT_AT);
        if (MutantMorphPolicy.heldCount(heldStates(data)) > 0) {
            releaseHeldBlocks(sp);
            data.m_128473_(K_HOLD_SENT);
            syncHeldBlocks(sp, data);
        }
        if (data.m_128441_(K_SLAM_ON_LAND)) data.m_128473_(K_SLAM_ON_LAND);
        if (data.m_128441_(K_WEB_ON_LAND)) data.m_128473_(K_WEB_ON_LAND);
        clearWebTarget(data);
        if (data.m_128441_(K_ANIM_END)) data.m_128473_(K_ANIM_END);
        if (data.m_128441_(K_REVIVES_USED)) data.m_128473_(K_REVIVES_USED);
        if (data.m_128441_(K_HITS)) data.m_128473_(K_HITS);
        lastOnGround.remove(sp.m_20148_());
    }

    /**
     * Measures from the eyes to each entity's mid-height and keeps the nearest within `range`.
     * Entities must be within about 53 degrees of the view direction (a dot product of at least
     * 0.6). Allies and line of sight are not checked.
     */
    public static LivingEntity findLookTarget(ServerPlayer sp, double range) {
        Vec3 look = sp.m_20154_();
        Vec3 eye = sp.m_146892_();
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity le : sp.m_284548_().m_45976_(LivingEntity.class, sp.m_20191_().m_82400_(range))) {
            if (le == sp || !le.m_6084_() || le.m_5833_()) continue;
            Vec3 to = le.m_20182_().m_82520_(0, le.m_20206_() * 0.5, 0).m_82546_(eye);
            double d = to.m_82553_();
            if (d > range || d < 1e-4) continue;
            // Only entities roughly in front of the view direction count.
            if (to.m_82541_().m_82526_(look) < 0.6) continue;
            if (d < bestD) { bestD = d; best = le; }
        }
        return best;
    }

    public static boolean isEndermanFamily(String path) {
        return MutantMorphPolicy.isEndermanFamily(path);
    }

    /**
     * Hits every living, non-spectator, non-allied entity in a 6-block box that `seismicAffects`
     * accepts, with distance-based damage and knockback. Entities with zero damage are skipped.
     * Afterwards it applies the quake effect, draws the visual and reports the hit count.
     */
    public static void seismicWave(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        DamageSource src = seismicSource(level, sp);
        AABB box = sp.m_20191_().m_82400_(6.0);
        List<LivingEntity> nearby = level.m_45976_(LivingEntity.class, box);
        int hit = 0;
        for (LivingEntity le : nearby) {
            if (!le.m_6084_() || le.m_5833_()) continue;
            if (isAllyOf(le, sp)) continue;
            boolean tamedAlly = isOwnTamedAlly(sp, le);
            if (!MutantMorphPolicy.seismicAffects(tamedAlly, le == sp)) continue;
            double dist = le.m_20182_().m_82554_(sp.m_20182_());
            float dmg = MutantMorphPolicy.seismicDamage(dist);
            if (dmg <= 0) continue;
            le.f_19802_ = 0;
            le.m_6469_(src, dmg);
            Vec3 kb = le.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1);
            double len = Math.max(0.001, kb.m_82553_());
            double strength = MutantMorphPolicy.seismicKnockback(dist);
            // Knockback is horizontal and away from the player, scaled to
            // `seismicKnockback(dist)`, with a fixed upward component of 0.5.
            le.m_20334_(kb.f_82479_ / len * strength, 0.5, kb.f_82481_ / len * strength);
            le.f_19864_ = true;
            hit++;
        }
        quakeEffects(sp);
        quakeVisual(sp);
        sendKey(sp, "morph.ability.mutant.quake", hit);
    }

    /**
     * Applies a 160-tick effect at amplifier 1 to non-allied, non-tamed entities in the same
     * 6-block box, whether or not the wave damaged them.
     */
    private static void quakeEffects(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        AABB box = sp.m_20191_().m_82400_(6.0);
        for (LivingEntity le : level.m_45976_(LivingEntity.class, box)) {
            if (le == sp || !le.m_6084_() || le.m_5833_()) continue;
            if (isAllyOf(le, sp) || isOwnTamedAlly(sp, le)) continue;
            addEffect(le, MobEffects.f_19612_, 160, 1);
        }
    }

    /**
     * Durations of 0 or less and null arguments are ignored. Negative amplifiers are raised to 0,
     * and errors from applying the effect are swallowed.
     */
    private static void addEffect(LivingEntity le, net.minecraft.world.effect.MobEffect effect,
            int durationTicks, int amplifierZero) {
        if (le == null || effect == null || durationTicks <= 0) return;
        try {
            le.m_7292_(new MobEffectInstance(effect, durationTicks, Math.max(0, amplifierZero), false, true));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A `MutantEnderman` instance is created only as the fragments' constructor argument and is
     * never added to the level. Each fragment spawns 3.8 blocks above the player with a random
     * velocity in [−0.75, 0.75) on each axis. Any failure stops spawning silently.
     */
    private static void spawnDeathFragments(ServerPlayer sp, int count) {
        ServerLevel level = sp.m_284548_();
        try {
            EntityType<?> endermenType = ForgeRegistries.ENTITY_TYPES.getValue(
                    new ResourceLocation("mutantmonsters", "mutant_enderman"));
            if (endermenType == null) return;
            // The fragment constructor needs a mutant enderman instance as its spawner.
            Entity spawnerEntity = endermenType.m_20615_(level);
            if (spawnerEntity == null) return;
            Class<?> fragClass = Class.forName("fuzs.mutantmonsters.world.entity.EndersoulFragment");
            Class<?> endermenClass = Class.forName("fuzs.mutantmonsters.world.entity.mutant.MutantEnderman");
            if (!endermenClass.isInstance(spawnerEntity)) return;
            java.lang.reflect.Constructor<?> ctor = fragClass.getConstructor(Level.class, endermenClass);
            for (int i = 0; i < count; i++) {
                Object frag = ctor.newInstance(level, spawnerEntity);
                if (frag instanceof net.minecraft.world.entity.Entity fe) {
                    fe.m_7678_(sp.m_20185_(), sp.m_20186_() + 3.8, sp.m_20189_(),
                            sp.m_146908_(), 0.0f);
                    fe.m_20334_((sp.m_217043_().m_188500_() - 0.5) * 1.5,
                            (sp.m_217043_().m_188500_() - 0.5) * 1.5,
                            (sp.m_217043_().m_188500_() - 0.5) * 1.5);
                    level.m_7967_(fe);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the same lookup and fallback as `modDamageSource`, fixed to the `player_seismic_wave`
     * damage type.
     */
    private static DamageSource seismicSource(ServerLevel level, ServerPlayer sp) {
        try {
            var reg = level.m_9598_().m_175515_(Registries.f_268580_);
            var holder = reg.m_246971_(ResourceKey.m_135785_(Registries.f_268580_,
                    new ResourceLocation("mutantmonsters", "player_seismic_wave")));
            return new DamageSource(holder, sp, sp);
        } catch (Throwable t) {
            return sp.m_269291_().m_269075_(sp);
        }
    }

    /**
     * The strip runs from the player's block up to 12 blocks along the look direction, as
     * `seismicStripEnd` computes. When terrain quakes are enabled and the mod's `SeismicWave`
     * class builds at least one wave, that handles the visual and only the sound follows.
     * Otherwise 24 dust points are drawn along the strip, and a small explosion is added if both
     * the config and the game rule allow it.
     */
    public static void quakeVisual(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        int x1 = sp.m_20183_().m_123341_(), z1 = sp.m_20183_().m_123343_(), y = sp.m_20183_().m_123342_();
        Vec3 look = sp.m_20154_();
        int[] end = MutantMorphPolicy.seismicStripEnd(x1, z1, look.f_82479_, look.f_82481_,
                12.0);
        int x2 = end[0], z2 = end[1];
        if (modSeismicStrip(sp, x1, z1, x2, z2, y)) {
            level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11913_,
                    net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.5f);
            return;
        }
        // Fallback: dust particles along the strip.
        BlockPos below = sp.m_20183_().m_7495_();
        BlockState ground = level.m_8055_(below);
        // Air below the player has no texture for block particles, so a fixed default block state
        // is used in its place.
        if (ground.m_60795_()) ground = Blocks.f_50493_.m_49966_();
        net.minecraft.core.particles.BlockParticleOption dust =
                new net.minecraft.core.particles.BlockParticleOption(ParticleTypes.f_123794_, ground);
        for (int i = 0; i < 24; i++) {
            double px = MutantMorphPolicy.seismicStripX(i, x1, x2);
            double pz = MutantMorphPolicy.seismicStripZ(i, z1, z2);
            double py = groundHeight(level, px, sp.m_20186_(), pz);
            level.m_8767_(dust, px, py + 0.1, pz, 8, 0.35, 0.10, 0.35, 0.06);
            if (i % 4 == 0)
                level.m_8767_(ParticleTypes.f_123813_, px, py + 0.05, pz, 1, 0, 0, 0, 0);
        }
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_11913_, net.minecraft.sounds.SoundSource.HOSTILE, 1.4f, 0.5f);
        if (quakeTerrainEnabled()
                && level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46132_)) {
            level.m_254849_(sp, sp.m_20185_(), sp.m_20186_() + 0.4, sp.m_20189_(), 2.4f,
                    Level.ExplosionInteraction.MOB);
        }
    }

    /**
     * Invokes the mod's static `createWaves` to fill `made`, then `affectBlocks` on each wave. It
     * returns false when terrain quakes are disabled, when no wave is created, or on any
     * reflection failure, which sends `quakeVisual` to its fallback.
     */
    private static boolean modSeismicStrip(ServerPlayer sp, int x1, int z1, int x2, int z2, int y) {
        if (!quakeTerrainEnabled()) return false;
        try {
            Class<?> waveCls = Class.forName("fuzs.mutantmonsters.core.SeismicWave");
            java.lang.reflect.Method create = waveCls.getMethod("createWaves", Level.class, List.class,
                    int.class, int.class, int.class, int.class, int.class);
            java.lang.reflect.Method affect = waveCls.getMethod("affectBlocks", Level.class, Entity.class);
            java.util.List<Object> made = new java.util.ArrayList<>();
            create.invoke(null, sp.m_284548_(), made, x1, z1, x2, z2, y);
            if (made.isEmpty()) return false;
            for (Object w : made) affect.invoke(w, sp.m_284548_(), sp);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Scans from one block above `refY` down six blocks for the first block with a collision shape
     * and returns its top. For example, with `refY` 64, blocks 65 through 60 are checked. If none
     * is found, it returns `refY + 0.1`.
     */
    private static double groundHeight(Level level, double x, double refY, double z) {
        BlockPos.MutableBlockPos p = BlockPos.m_274561_(x, refY + 1, z).m_122032_();
        for (int i = 0; i < 6; i++) {
            BlockState s = level.m_8055_(p);
            if (!s.m_60812_(level, p).m_83281_()) return p.m_123342_() + 1.0;
            p.m_122184_(0, -1, 0);
        }
        return refY + 0.1;
    }

    // Teleports to the farthest safe landing along the view ray; returns the distance, or 0 if none.
    public static double aimedTeleport(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        int maxSteps = MutantMorphPolicy.aimSampleCount(32.0);
        BlockPos bestPos = null;
        double bestT = 0.0;
        for (int i = 0; i < maxSteps; i++) {
            double t = MutantMorphPolicy.aimSampleDistance(i);
            Vec3 p = eye.m_82520_(look.f_82479_ * t, look.f_82480_ * t, look.f_82481_ * t);
            BlockPos c = BlockPos.m_274446_(p);
            if (isSolid(level, c)) break;
            BlockPos landing = findLanding(level, c);
            if (landing != null) { bestPos = landing; bestT = t; }
        }
        if (bestPos == null || !level.m_46749_(bestPos)) return 0;
        sp.m_8999_(level, bestPos.m_123341_() + 0.5, bestPos.m_123342_(), bestPos.m_123343_() + 0.5,
                sp.m_146908_(), sp.m_146909_());
        return bestT;
    }

    /**
     * Drops at most four blocks from `c` to find ground. The first solid block below decides: the
     * spot is accepted only if feet and head are free of solid blocks and fluid, otherwise null.
     * For example, from y 70 with ground at 67, feet end up at 68 and head at 69.
     */
    private static BlockPos findLanding(ServerLevel level, BlockPos c) {
        BlockPos.MutableBlockPos feet = c.m_122032_();
        for (int drop = 0; drop < 4; drop++) {
            BlockPos.MutableBlockPos below = feet.m_7495_().m_122032_();
            if (isSolid(level, below)) {
                boolean feetFree = !isSolid(level, feet) && fluidFree(level, feet);
                boolean headFree = !isSolid(level, feet.m_7494_()) && fluidFree(level, feet.m_7494_());
                if (MutantMorphPolicy.landingIsSafe(feetFree, headFree, true)) {
                    return feet.m_7949_();
                }
                return null;
            }
            feet = below;
        }
        return null;
    }

    private static boolean fluidFree(Level level, BlockPos pos) {
        try {
            return level.m_6425_(pos).m_76178_();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Any exception counts as solid, which stops `aimedTeleport` sampling at that point.
     */
    private static boolean isSolid(Level level, BlockPos pos) {
        try {
            BlockState s = level.m_8055_(pos);
            return !s.m_60812_(level, pos).m_83281_();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Tags the mob with the owner's UUID under `morph_owner`, the key `isAllyOf` and `allyOwnerOf`
     * read. The preferred target is used only when it is alive and is not the owner; otherwise the
     * nearest monster within 16 blocks is chosen.
     */
    private static void markAllyAndTarget(ServerPlayer owner, Mob ally, LivingEntity prefer) {
        ally.getPersistentData().m_128362_("morph_owner", owner.m_20148_());
        ally.m_21530_();
        LivingEntity tgt = prefer != null && prefer != owner && prefer.m_6084_()
                ? prefer : nearestEnemy(owner, 16.0, null);
        if (tgt != null) ally.m_6710_(tgt);
    }

    public static boolean isAllyOf(net.minecraft.world.entity.Entity e, Player owner) {
        if (e == null || owner == null) return false;
        try {
            CompoundTag d = e.getPersistentData();
            boolean has = d.m_128441_("morph_owner");
            return MutantMorphPolicy.isAllyOf(has,
                    has ? d.m_128342_("morph_owner") : null, owner.m_20148_());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Resolves the owner by UUID in the entity's own level, so an owner in another dimension or
     * offline yields null.
     */
    public static Player allyOwnerOf(net.minecraft.world.entity.Entity e) {
        if (e == null) return null;
        try {
            CompoundTag d = e.getPersistentData();
            if (!d.m_128441_("morph_owner")) return null;
            return e.m_9236_().m_46003_(d.m_128342_("morph_owner"));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only `Monster` instances count: players, the excluded entity, dead entities, spectators,
     * allies and tamed animals are skipped. The nearest within range by squared distance wins.
     */
    public static LivingEntity nearestEnemy(ServerPlayer owner, double range, LivingEntity exclude) {
        LivingEntity best = null;
        double bestD = range * range;
        for (LivingEntity le : owner.m_284548_().m_45976_(LivingEntity.class, owner.m_20191_().m_82400_(range))) {
            if (le == owner || le == exclude || !le.m_6084_() || le.m_5833_()) continue;
            if (le instanceof Player) continue;
            if (isAllyOf(le, owner)) continue;
            if (le instanceof TamableAnimal ta && ta.m_21824_()) continue;
            if (!(le instanceof Monster)) continue;
            double d = le.m_20280_(owner);
            if (d < bestD) { bestD = d; best = le; }
        }
        return best;
    }

    /**
     * Damages every living entity other than the player in a 3-block box, allies included, for 4
     * points. Each is pushed 0.45 horizontally away from the player with 0.3 upward.
     */
    public static void slamOnLand(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        AABB box = sp.m_20191_().m_82400_(3.0);
        for (LivingEntity le : level.m_45976_(LivingEntity.class, box)) {
            if (le == sp || !le.m_6084_()) continue;
            le.m_6469_(sp.m_269291_().m_269075_(sp), 4.0f);
            Vec3 push = le.m_20182_().m_82546_(sp.m_20182_()).m_82541_()
                    .m_82490_(0.45);
            le.m_20334_(push.f_82479_, 0.3, push.f_82481_);
            le.f_19864_ = true;
        }
        playModSound(sp, "entity.mutant_zombie.attack", 0.9f, 0.9f);
    }

    public static void explode(ServerPlayer sp, float radius, float maxDamage) {
        explode(sp, radius, maxDamage, false);
    }

    /**
     * Block breaking needs both `breakBlocks` and the game rule. The extra damage falls off
     * linearly: radius 4 and max 12 give 9 damage at distance 1, and 0 at distance 4 or more.
     */
    public static void explode(ServerPlayer sp, float radius, float maxDamage, boolean breakBlocks) {
        ServerLevel level = sp.m_284548_();
        playModSound(sp, "entity.mutant_creeper.primed", 1.2f, 1.0f);
        boolean grief = breakBlocks && level.m_46469_().m_46207_(GameRules.f_46132_);
        level.m_254849_(sp, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(), radius,
                grief ? Level.ExplosionInteraction.MOB : Level.ExplosionInteraction.NONE);
        // Extra damage that falls off linearly with distance.
        for (LivingEntity le : level.m_45976_(LivingEntity.class, sp.m_20191_().m_82400_(radius))) {
            if (le == sp || !le.m_6084_()) continue;
            double dist = le.m_20182_().m_82554_(sp.m_20182_());
            if (dist > radius) continue;
            le.m_6469_(sp.m_269291_().m_269036_(sp, sp), maxDamage * (float) (1.0 - dist / radius));
        }
    }

    /**
     * Arrows fan out symmetrically around the look direction. With 6 arrows and a 3-degree spread,
     * the offsets are −7.5, −4.5, −1.5, 1.5, 4.5 and 7.5 degrees. Each arrow starts at the
     * position from `arrowSpawnOffset` and is shot at speed 2.4 with inaccuracy 1.
     */
    public static void shootOwnArrows(ServerPlayer sp, int count, double spreadDegrees) {
        ServerLevel level = sp.m_284548_();
        Vec3 look = sp.m_20154_();
        Vec3 eye = sp.m_146892_();
        for (int i = 0; i < count; i++) {
            double offset = (i - (count - 1) / 2.0) * spreadDegrees;
            Vec3 dir = look.m_82524_((float) Math.toRadians(offset));
            AbstractArrow arrow = createArrow(level, sp);
            double[] spawn = MutantMorphPolicy.arrowSpawnOffset(eye.f_82479_, eye.f_82480_, eye.f_82481_,
                    dir.f_82479_, dir.f_82480_, dir.f_82481_);
            arrow.m_6034_(spawn[0], spawn[1], spawn[2]);
            arrow.m_20242_(true);
            arrow.m_36762_(true);
            arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 2.4f, 1.0f);
            level.m_7967_(arrow);
        }
    }

    /**
     * Uses the mod's `mutant_arrow` entity type when it exists and creates an `AbstractArrow`,
     * with the player as owner. Otherwise, or on any error, it falls back to a plain `Arrow`.
     */
    private static net.minecraft.world.entity.projectile.AbstractArrow createArrow(ServerLevel level, ServerPlayer sp) {
        try {
            net.minecraft.world.entity.EntityType<?> t = ForgeRegistries.ENTITY_TYPES.getValue(
                    new ResourceLocation("mutantmonsters", "mutant_arrow"));
            if (t != null) {
                Entity e = t.m_20615_(level);
                if (e instanceof net.minecraft.world.entity.projectile.AbstractArrow modArrow) {
                    modArrow.m_5602_(sp);
                    return modArrow;
                }
            }
        } catch (Throwable ignored) {
        }
        return new Arrow(level, sp);
    }

    // Places a cobweb at the position or the block above, whichever is air or fluid and accepts it first.
    public static void placeWebAt(Level level, BlockPos base) {
        if (level.f_46443_) return;
        for (BlockPos p : java.util.List.of(base, base.m_7494_())) {
            BlockState st = level.m_8055_(p);
            // Blocks that are neither air nor holding fluid are skipped. The loop stops after the
            // first block that accepts the web, so at most one web is placed, and nothing happens
            // on the client side.
            if (!st.m_60795_() && st.m_60819_().m_76178_()) continue;
            if (level.m_46597_(p, Blocks.f_50033_.m_49966_())) {
                playSoundAt(level, p, "entity.spider_pig.ambient", 0.6f, 1.3f);
                return;
            }
        }
    }

    /**
     * The focus is chosen in the opposite order from `focusTarget`: the look target first, then
     * the entity hit recently. Six clones are placed 60 degrees apart on a circle of radius 2.2 at
     * the player's height. Each is finalized as a summoned mob, tagged as an ally and clone of the
     * player, and added. Returns how many were added.
     */
    public static int clone(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        net.minecraft.world.entity.EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("mutantmonsters", "endersoul_clone"));
        if (type == null) {
            sendKey(sp, "morph.ability.mutant.clone_fail");
            return 0;
        }
        LivingEntity focus = findLookTarget(sp, 16.0);
        if (focus == null) {
            CompoundTag d = sp.getPersistentData();
            if (d.m_128441_(K_LAST_HIT_UUID) && sp.f_19797_ < d.m_128451_(K_LAST_HIT_AT)) {
                focus = findNearby(sp, d.m_128342_(K_LAST_HIT_UUID), 48.0);
            }
        }
        int n = 0;
        // Six clones spread evenly on a circle around the player.
        for (int i = 0; i < 6; i++) {
            net.minecraft.world.entity.Entity e = type.m_20615_(level);
            if (!(e instanceof Mob mob)) continue;
            double angle = (Math.PI * 2 / 6) * i;
            double dist = 2.2;
            double x = sp.m_20185_() + Math.cos(angle) * dist;
            double z = sp.m_20189_() + Math.sin(angle) * dist;
            mob.m_7678_(x, sp.m_20186_(), z, sp.m_146908_(), 0.0f);
            mob.m_6518_(level, level.m_6436_(sp.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
            markAllyAndTarget(sp, mob, focus);
            mob.getPersistentData().m_128362_(K_CLONE_OWNER, sp.m_20148_());
            level.m_7967_(mob);
            n++;
        }
        playModSound(sp, "entity.endersoul_clone.teleport", 1.0f, 0.9f);
        return n;
    }

    /**
     * Applies five effects to every living, non-spectator, non-allied entity in an 8-block box
     * that is not the player's tamed animal. Returns how many entities were affected.
     */
    public static int screamDebuff(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        int affected = 0;
        for (LivingEntity le : level.m_45976_(LivingEntity.class, sp.m_20191_().m_82400_(8.0))) {
            if (le == sp || !le.m_6084_() || le.m_5833_() || isAllyOf(le, sp) || isOwnTamedAlly(sp, le)) continue;
            addEffect(le, MobEffects.f_19597_, 120, 3);
            addEffect(le, MobEffects.f_19614_, 120, 2);
            addEffect(le, MobEffects.f_19613_, 300, 2);
            addEffect(le, MobEffects.f_19612_, 120, 2);
            addEffect(le, MobEffects.f_19604_, 180, 1);
            affected++;
        }
        return affected;
    }

    /**
     * Checks run in this order: the 4-tick repeat window, a free slot, the block position (a
     * 5-block view ray when none is given), air or fluid, and interaction permission. On success
     * the state id goes into the slot `heldPickupSlot` chooses, the block is removed via
     * `m_7471_`, and the repeat window restarts.
     */
    public static BlockState pickUpBlock(ServerPlayer sp, BlockPos clicked) {
        CompoundTag data = sp.getPersistentData();
        if (!MutantMorphPolicy.pickupAllowed(sp.f_19797_, data.m_128451_(K_PICKUP_AT))) {
            LOGGER.info("[MutPick] atlandi: bekleme penceresi (cift basma korumasi)");
            return null;
        }
        int held = heldBlockCount(sp);
        if (!MutantMorphPolicy.heldSlotFree(held)) {
            sendKey(sp, "morph.ability.mutant.hands_full", 4);
            LOGGER.info("[MutPick] atlandi: eller dolu");
            return null;
        }
        ServerLevel level = sp.m_284548_();
        // Without a known target, ray-trace from the player's view.
        BlockPos pos = clicked;
        if (pos == null) {
            HitResult hit = sp.m_19907_(5.0, 0.0f, false);
            if (!(hit instanceof BlockHitResult bhr)) { LOGGER.info("[MutPick] atlandi: isin bloga carpmiyor"); return null; }
            pos = bhr.m_82425_();
        }
        BlockState state = level.m_8055_(pos);
        if (!MutantMorphPolicy.canPickUpBlock(state.m_60795_(), !state.m_60819_().m_76178_(), true)) {
            LOGGER.info("[MutPick] atlandi: hava/sivi blok");
            return null;
        }
        if (!level.m_7966_(sp, pos)) {
            sendKey(sp, "morph.ability.mutant.block_denied");
            LOGGER.info("[MutPick] atlandi: mayInteract=false");
            return null;
        }
        int[] slots = heldStates(data);
        int slot = MutantMorphPolicy.heldPickupSlot(slots, sp.m_217043_().m_188500_());
        slots[slot] = Block.m_49956_(state);
        putHeldStates(data, slots);
        level.m_7471_(pos, false);
        data.m_128405_(K_PICKUP_AT, sp.f_19797_ + 4);
        return state;
    }

    /**
     * A missing key is passed as null, and `normalizeHeldSlots` gives back the slot array used
     * everywhere else.
     */
    private static int[] heldStates(CompoundTag data) {
        return MutantMorphPolicy.normalizeHeldSlots(
                data.m_128441_(K_HELD_STATES) ? data.m_128465_(K_HELD_STATES) : null);
    }

    /**
     * An all-empty array removes the key, so "no key" and "no blocks" read the same.
     */
    private static void putHeldStates(CompoundTag data, int[] slots) {
        if (MutantMorphPolicy.heldCount(slots) == 0) {
            data.m_128473_(K_HELD_STATES);
        } else {
            data.m_128385_(K_HELD_STATES, slots);
        }
    }

    // Sends held blocks to clients when they change, and periodically as a resend.
    private static void syncHeldBlocks(ServerPlayer sp, CompoundTag data) {
        int[] held = heldStates(data);
        int[] states = MutantMorphPolicy.heldCount(held) == 0 ? new int[0] : held;
        boolean changed = !data.m_128441_(K_HOLD_SENT)
                || !java.util.Arrays.equals(data.m_128465_(K_HOLD_SENT), states);
        if (!changed && !MutantMorphPolicy.heldBlockResendDue(sp.f_19797_)) return;
        data.m_128385_(K_HOLD_SENT, states);
        try {
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> sp),
                    new MutantHeldBlocksPacket(sp.m_20148_(), states));
        } catch (Throwable ignored) {
        }
    }

    public static int heldBlockCount(ServerPlayer sp) {
        return MutantMorphPolicy.heldCount(heldStates(sp.getPersistentData()));
    }

    /**
     * Looks only at methods declared on the runtime class itself, not inherited ones, and calls
     * one taking a single argument. A void result (null) or `Boolean.TRUE` counts as success; any
     * other result or any exception gives false.
     */
    private static boolean invokePrivate(Object target, String name, Class<?> paramType, Object arg) {
        try {
            java.lang.reflect.Method m = target.getClass().getDeclaredMethod(name, paramType);
            m.setAccessible(true);
            Object r = m.invoke(target, arg);
            return r == null || Boolean.TRUE.equals(r);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The minion spawns at a random block offset of −1, 0 or 1 on x and z around `near`, centred
     * in the block. It targets `near` when alive, and is tagged as the player's ally.
     */
    private static void spawnMinion(ServerPlayer sp, LivingEntity near) {
        ServerLevel level = sp.m_284548_();
        net.minecraft.world.entity.EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("mutantmonsters", "creeper_minion"));
        if (type == null) return;
        net.minecraft.world.entity.Entity e = type.m_20615_(level);
        if (!(e instanceof Mob mob)) return;
        BlockPos pos = near.m_20183_().m_7918_(sp.m_217043_().m_188503_(3) - 1, 0, sp.m_217043_().m_188503_(3) - 1);
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, sp.m_146908_(), 0.0f);
        mob.m_6518_(level, level.m_6436_(sp.m_20183_()), MobSpawnType.MOB_SUMMONED, null, null);
        markAllyAndTarget(sp, mob, near);
        level.m_7967_(mob);
        playModSound(sp, "entity.creeper_minion.ambient", 0.9f, 1.2f);
        sendKey(sp, "morph.ability.mutant.minion_creeper");
    }

    /**
     * Counts all `creeper_minion` entities in a 24-block box regardless of owner, so other
     * players' minions also count toward the cap.
     */
    private static int countMinions(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        net.minecraft.world.entity.EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                new ResourceLocation("mutantmonsters", "creeper_minion"));
        if (type == null) return 0;
        return level.m_142425_(type, sp.m_20191_().m_82400_(24.0), e -> true).size();
    }

    /**
     * Combat lasts while the player keeps hitting (100 ticks at most between hits). A mutant
     * creeper that has fought for 200 ticks calls a minion next to its focus target, then again
     * every 400 ticks.
     */
    private static void tickCombatSummon(ServerPlayer sp, String morphPath, CompoundTag data, int now) {
        if (!data.m_128441_(K_COMBAT_SINCE)) return;
        if (now - data.m_128451_(K_COMBAT_HIT_AT) > 100) {
            data.m_128473_(K_COMBAT_SINCE);
            data.m_128473_(K_COMBAT_SUMMON_AT);
            return;
        }
        // For example, combat starting at tick 1000 allows the first summon at 1200, which stores
        // 1600 as the next allowed time. Nothing is summoned without a focus target or when 3
        // minions are already nearby.
        if (!"mutant_creeper".equals(morphPath) || now - data.m_128451_(K_COMBAT_SINCE) < 200) return;
        if (data.m_128441_(K_COMBAT_SUMMON_AT) && now < data.m_128451_(K_COMBAT_SUMMON_AT)) return;
        LivingEntity focus = focusTarget(sp, now);
        if (focus == null || countMinions(sp) >= 3) return;
        data.m_128405_(K_COMBAT_SUMMON_AT, now + 400);
        spawnMinion(sp, focus);
    }

    /** The creeper's jump: stage 1 until it leaves the ground, stage 2 until it lands and explodes. */
    private static void tickLeap(ServerPlayer sp, CompoundTag data, int now, boolean onGround) {
        // Only runs when abilities are not belt-locked. The explosion uses radius 4 and up to 12
        // extra damage, without block breaking.
        int stage = data.m_128451_(K_LEAP_STAGE);
        if (stage == 1 && !onGround) {
            data.m_128405_(K_LEAP_STAGE, 2);
        } else if (stage == 2 && onGround) {
            data.m_128473_(K_LEAP_STAGE);
            notifyCreeperWhite(sp, false);
            explode(sp, 4.0f, 12.0f);
        }
    }

    /**
     * Called on the first grounded tick after an airborne one. Slam and web flags only act for the
     * matching morph. When neither applies, all landing flags and the web target are discarded, so
     * they cannot fire after a later morph change.
     */
    public static void onLanded(ServerPlayer sp, String morphPath) {
        if (!isEnabled()) return;
        CompoundTag data = sp.getPersistentData();
        boolean slam = data.m_128471_(K_SLAM_ON_LAND) && "mutant_zombie".equals(morphPath);
        boolean web = data.m_128471_(K_WEB_ON_LAND) && "spider_pig".equals(morphPath);
        if (!slam && !web) {
            data.m_128473_(K_SLAM_ON_LAND);
            data.m_128473_(K_WEB_ON_LAND);
            clearWebTarget(data);
            return;
        }
        if (slam) {
            data.m_128473_(K_SLAM_ON_LAND);
            slamOnLand(sp);
        }
        if (web) {
            data.m_128473_(K_WEB_ON_LAND);
            BlockPos target = storedWebTarget(data);
            clearWebTarget(data);
            // Ignore stored targets more than 6 blocks away.
            if (target == null || target.m_123331_(sp.m_20183_()) > 36.0) {
                target = sp.m_20183_();
            }
            placeWebAt(sp.m_9236_(), target);
        }
    }

    /**
     * Only the X key is checked; the Y and Z keys are always written and cleared together with it.
     */
    private static BlockPos storedWebTarget(CompoundTag data) {
        if (!data.m_128441_(K_WEB_TARGET_X)) return null;
        return new BlockPos(data.m_128451_(K_WEB_TARGET_X), data.m_128451_(K_WEB_TARGET_Y), data.m_128451_(K_WEB_TARGET_Z));
    }

    private static void clearWebTarget(CompoundTag data) {
        data.m_128473_(K_WEB_TARGET_X);
        data.m_128473_(K_WEB_TARGET_Y);
        data.m_128473_(K_WEB_TARGET_Z);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("Morphosof");

    /**
     * The config readers fall back when the config cannot be read: abilities enabled, terrain
     * quakes off, 3 zombie revives.
     */
    private static boolean isEnabled() {
        try {
            return Config.MUTANT_MORPH_ABILITIES.get();
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean quakeTerrainEnabled() {
        try {
            return Config.MUTANT_QUAKE_TERRAIN.get();
        } catch (Throwable t) {
            return false;
        }
    }

    private static int zombieRevives() {
        try {
            return Config.MUTANT_ZOMBIE_REVIVES.get();
        } catch (Throwable t) {
            return 3;
        }
    }

    /**
     * Downed only while the key exists and `isIncapacitated` still holds for the stored end tick;
     * `tickDowned` removes the key once it no longer holds.
     */
    private static boolean isDowned(ServerPlayer sp) {
        CompoundTag data = sp.getPersistentData();
        return data.m_128441_(K_DOWNED_END)
                && MutantMorphPolicy.isIncapacitated(data.m_128451_(K_DOWNED_END), sp.f_19797_);
    }

    private static boolean isOwnTamedAlly(ServerPlayer sp, LivingEntity le) {
        if (!(le instanceof TamableAnimal ta)) return false;
        try {
            return ta.m_21824_() && sp.m_20148_().equals(ta.m_21805_());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Yaw is the `atan2` angle of (dz, dx) minus 90 degrees. A target straight along +z gives
     * atan2(1, 0) = 90, so the yaw is 0. Pitch is negative when the target is higher than the
     * player.
     */
    private static void faceTarget(ServerPlayer sp, LivingEntity target) {
        Vec3 to = target.m_20182_().m_82546_(sp.m_20182_());
        float yaw = (float) (Math.toDegrees(Math.atan2(to.f_82481_, to.f_82479_)) - 90.0);
        float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_, Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
        sp.m_146922_(yaw);
        sp.m_146926_(pitch);
        sp.m_5616_(yaw);
    }

    /**
     * Values of 0 or less set no cooldown.
     */
    private static void applyCooldown(ServerPlayer sp, String morphPath, int seconds) {
        if (seconds <= 0) return;
        MorphManager.setAbilityCooldown(sp.m_20148_(), morphPath, seconds);
    }

    private static void applyCooldownMillis(ServerPlayer sp, String key, int millis) {
        if (millis <= 0) return;
        MorphManager.setAbilityCooldownMillis(sp.m_20148_(), key, millis);
    }

    /**
     * Returns only the path of the morph's registry id, without the namespace, or null when there
     * is no morph or any step throws.
     */
    private static String currentMorphPath(ServerPlayer sp) {
        try {
            IMorphCapability cap = sp.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve().orElse(null);
            if (cap == null || cap.getCurrentMorph() == null) return null;
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
            return key == null ? null : key.m_135815_();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Cancels only the draw, tele-smash and ally-call keys; a grab, slam, ice throw or leap
     * already in progress keeps running.
     */
    private static void clearPendingAbilities(CompoundTag data) {
        data.m_128473_(K_ALLY_CALL);
        data.m_128473_(K_DRAWN_END);
        data.m_128473_(K_DRAWN_COUNT);
        data.m_128473_(K_TELESMASH_UUID);
        data.m_128473_(K_TELESMASH_AT);
    }

    // Clears the owner of a thrown block so it does not return to or follow the player.
    private static void detachOwner(net.minecraft.world.entity.Entity e) {
        modSetOwner(e, null);
        try {
            java.lang.reflect.Field f = e.getClass().getDeclaredField("OWNER_ENTITY_ID");
            f.setAccessible(true);
            Object da = f.get(null);
            if (!(da instanceof EntityDataAccessor<?> acc)) return;
            setOwnerIdEmpty(e, acc);
        } catch (Throwable ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static void setOwnerIdEmpty(net.minecraft.world.entity.Entity e, EntityDataAccessor<?> da) {
        try {
            e.m_20088_().m_135381_((EntityDataAccessor<java.util.OptionalInt>) da, java.util.OptionalInt.empty());
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries the public methods `setOwner` and then `m_5602_` that take an `Entity`, stopping at
     * the first call that succeeds. If neither works, nothing happens.
     */
    private static void modSetOwner(net.minecraft.world.entity.Entity e, net.minecraft.world.entity.Entity owner) {
        for (String name : new String[]{"setOwner", "m_5602_"}) {
            try {
                e.getClass().getMethod(name, net.minecraft.world.entity.Entity.class).invoke(e, owner);
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Stores the tick at which the current ability animation window ends.
     */
    private static void setAnimationWindow(ServerPlayer sp, int ticks) {
        sp.getPersistentData().m_128405_(K_ANIM_END, sp.f_19797_ + ticks);
    }

    private static void send(ServerPlayer sp, String message) {
        sp.m_5661_(Component.m_237113_(message), true);
    }

    private static void sendKey(ServerPlayer sp, String key, Object... args) {
        sp.m_5661_(Component.m_237110_(key, args), true);
    }

    private static void send(ServerPlayer sp, Component message) {
        sp.m_5661_(message, true);
    }

    /**
     * Plays at the player's position in the `HOSTILE` category; sound names not registered under
     * `mutantmonsters` make it do nothing.
     */
    private static void playModSound(ServerPlayer sp, String name, float volume, float pitch) {
        SoundEvent ev = modSound(name);
        if (ev == null) return;
        sp.m_284548_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                ev, net.minecraft.sounds.SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Plays at the block centre in the `NEUTRAL` category, with the same silent skip for unknown
     * sounds.
     */
    private static void playSoundAt(Level level, BlockPos pos, String name, float volume, float pitch) {
        SoundEvent ev = modSound(name);
        if (ev == null) return;
        level.m_6263_(null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                ev, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    /**
     * Looks the name up under the `mutantmonsters` namespace. Returns null on error, and whatever
     * the registry gives for an unknown name.
     */
    private static SoundEvent modSound(String name) {
        try {
            return ForgeRegistries.SOUND_EVENTS.getValue(
                    new ResourceLocation("mutantmonsters", name));
        } catch (Throwable t) {
            return null;
        }
    }
}

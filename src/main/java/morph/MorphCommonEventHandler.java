/*
 * Applies the gameplay effects of a player's current morph through Forge event subscribers and a
 * large end-of-tick routine. Size events turn stored tags, cached morph data or registry sizes
 * into the player's hitbox and eye height. Hurt and attack events cancel, scale or redirect damage
 * for morph immunities, for entities that a player carries, and for a lethal hit, which strips the
 * morph instead of killing the player. Interact events start grabs, mounts and item-triggered
 * abilities. applyPlayerTickMorph drives timed behaviour each tick: it latches the ability key
 * into executeAbility, advances breath streams and water and rain teleports, and repositions every
 * carried entity; per-player state sits in static concurrent maps keyed by UUID, and clearPlayer
 * drops most of it.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import morph.handler.IronGolemMorphHandler;
import morph.handler.MorphCreeperHandler;
import morph.handler.MorphExplosionAbility;
import morph.handler.MorphGuardianHandler;
import morph.handler.MutantMorphHandler;
import morph.handler.MutantMorphPolicy;
import morph.handler.VanillaAbilityHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphCommonEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Anger counter per player UUID. The server player tick removes the entry whenever the morph
     * is not f_20558_ and counts it down while the morph is f_20566_. When the count reaches zero
     * the enderman_anger persistent tag is removed. clearPlayer drops the entry as well.
     */
    private static final Map<UUID, Integer> endermanAngerLevel = new ConcurrentHashMap<>();
    /**
     * Sugar boost cooldown per player. The sugar heal only checks whether a player's UUID is
     * present; the player tick reads the stored integer and counts it down.
     */
    private static final Map<UUID, Integer> sugarBoostCooldown = new ConcurrentHashMap<>();
    /**
     * Key state seen on the previous server tick, per player. executeAbility runs only on a tick
     * where the key is down and this latch is false, so holding the key fires the ability once
     * rather than on every tick.
     */
    private static final Map<UUID, Boolean> abilityKeyLatch = new java.util.concurrent.ConcurrentHashMap<>();
    
    /**
     * Cooldown key for the automatic breath stream. finishDragonStream sets it for 15 seconds only
     * when the stream touched a target, and startDragonStreamAuto refuses to start while it is
     * running.
     */
    private static final String DRAGON_STREAM_CD = "dragon_breath_stream";
    private static final int DRAGON_STREAM_AUTO_TICKS = 160;
    /** Dragon auto stream state — tick counter + flags. */
    private static final Map<UUID, Integer> dragonStreamTicks = new ConcurrentHashMap<>();
    /**
     * Whether the cooldown message has already been shown during the current cooldown, so repeated
     * presses show it only once. Starting or finishing a stream clears it.
     */
    private static final Map<UUID, Boolean> dragonStreamWarned = new ConcurrentHashMap<>();
    // Nefes akisi otomatik olarak mi baslatildi?
    private static final Map<UUID, Boolean> dragonStreamAuto = new ConcurrentHashMap<>();
    /**
     * Set to true on the first tick that any living entity is inside the breath cone during a
     * stream. finishDragonStream removes it and uses it to choose the cooldown and the end
     * message.
     */
    private static final Map<UUID, Boolean> dragonStreamHit = new ConcurrentHashMap<>();
    // Kavrama sistemi: oyuncu -> tuttugu varliklar
    private static final Map<UUID, java.util.List<net.minecraft.world.entity.Entity>> dragonGrabbed
            = new ConcurrentHashMap<>();
    /**
     * Game time, per entity UUID, until which a just-released entity takes only 40% of incoming
     * damage. grantReleaseResistance sets it 60 ticks ahead and prunes expired entries once the
     * map holds more than 256.
     */
    private static final Map<UUID, Long> releaseResistUntil = new ConcurrentHashMap<>();
    /**
     * Remaining jitter ticks per carried entity UUID. Shake and punch hits set it, and struggles
     * set it to 10. While it is positive, tickDragonGrab offsets the entity's position at random
     * and counts it down.
     */
    private static final Map<UUID, Integer> carriedShakeFx = new ConcurrentHashMap<>();
    /**
     * Game time of each carried entity's next struggle swing. scheduleNextStruggle writes it and,
     * once the map holds more than 512 entries, removes the ones for entities no longer carried.
     */
    private static final Map<UUID, Long> carriedNextStruggle = new ConcurrentHashMap<>();
    /**
     * True only while this class is applying shake or punch damage to carried entities; it is set
     * before the damage call and cleared in a finally block. The attack and hurt handlers read it
     * to let the carrier's own hit through the grab shield. It is one static flag, not one per
     * player.
     */
    private static boolean shakeDamageInProgress = false;
    /**
     * Player tick count before which dropGrabbedMob ignores release requests, so the input that
     * made a grab cannot also release it during the next few ticks.
     */
    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();
    /**
     * Player tick count when the current grab began. Every grab writes it and every release path
     * removes it.
     */
    private static final Map<UUID, Integer> grabStartTick = new ConcurrentHashMap<>();
    /**
     * Last crouch pose per morphed player. When it differs from the current pose, the player tick
     * refreshes the size at once, so the crouch eye height applies without waiting for the
     * periodic 10-tick refresh.
     */
    private static final Map<UUID, Boolean> lastCrouchState = new ConcurrentHashMap<>();
    /**
     * Consecutive ticks a water-mob morph has spent outside the water branch, one map for the
     * server's ticks and one for the client's. Keyed by player UUID. A concurrent map, so reads
     * and writes may come from different threads without extra locking.
     */
    private static final Map<UUID, Integer> AQUATIC_LAND_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> CLIENT_AQUATIC_LAND_TICKS = new ConcurrentHashMap<>();
    /**
     * Namespaced ids that computeWaterMob accepts as water mobs before any policy or class check,
     * so a listed id counts as a water mob even if HybridAquaticPolicy would call it hybrid.
     */
    private static final Set<String> WATER_MOB_IDS = Set.of("alexsmobs:platypus", "alexsmobs:alligator",
            "alexsmobs:crocodile", "alexsmobs:sand_owl", "alexsmobs:giant_squid", "alexsmobs:cachalot_whale",
            "alexsmobs:orca", "alexsmobs:hammerhead_shark", "alexsmobs:flying_fish", "alexsmobs:mudskipper",
            "alexsmobs:terrapin", "alexsmobs:catfish", "alexsmobs:devils_hole_pupfish", "alexsmobs:lobster",
            "alexsmobs:blobfish", "alexsmobs:mantis_shrimp", "alexsmobs:mimic_octopus", "alexsmobs:jellyfish",
            "alexsmobs:comb_jelly", "alexsmobs:anaconda", "alexsmobs:rattlesnake", "alexsmobs:seal",
            "alexsmobs:capybara", "iceandfire:sea_serpent", "iceandfire:siren", "iceandfire:hippocampus",
            "alexscaves:deep_one", "alexscaves:deep_one_knight", "alexscaves:deep_one_mage");
    /** Entity type → water mob result cache, filled by computeWaterMob. */
    private static final Map<EntityType<?>, Boolean> WATER_MOB_CACHE = new ConcurrentHashMap<>();
    /**
     * Last troll stone state per player — the status message is sent only when it changes.
     * A player with no entry counts as not in stone state, because the lookup defaults to false.
     */
    private static final Map<UUID, Boolean> TROLL_STONE_STATE = new ConcurrentHashMap<>();
    /**
     * Reflected static field for an eagle sound, cached after the first successful lookup in
     * amEagleIdleSound. It stays null while the class or field cannot be found, so every later
     * call tries the lookup again.
     */
    private static Field AM_EAGLE_IDLE_FIELD;
    /** Attribute modifier id for the dragon stream movement speed bonus. */
    private static final UUID DRAGON_STREAM_SPEED_UUID = UUID.fromString("a3c9f0d2-4e6b-4f8a-9c1d-2e5b7a4f0c31");
    /** Active frost breaths: player UUID → tick counter (max 100). */
    private static final Map<UUID, Integer> frostBreathTicks = new ConcurrentHashMap<>();
    /**
     * Marks that a frost breath has started. It is set at the start and removed with the rest of
     * the frost breath state when the breath ends.
     */
    private static final Map<UUID, Boolean> frostBreathSpawned = new ConcurrentHashMap<>();
    /**
     * Effect entity spawned for the active frost breath. Every 10 ticks tickFrostmawBreath spawns
     * a new one when this entry is missing or the stored entity has been removed.
     */
    private static final Map<UUID, Entity> frostBreathEntity = new ConcurrentHashMap<>();
    /**
     * Cooldown key for the frost breath. tickFrostmawBreath sets it for 6 seconds when a breath
     * ends, not when it starts.
     */
    private static final String FROST_BREATH_CD = "frostmaw_breath";
    private static final double BLOCK_USE_REACH = 4.5;
    /**
     * Cooldown key for the ground quake, set for 3 seconds after ModdedMobAbilityHelper reports
     * that a quake happened.
     */
    private static final String FROST_QUAKE_CD = "frostmaw_quake";
    /**
     * Keys already logged by logMouthGeometry, each built from the morph id and the rounded render
     * size, so every combination is written to the log only once per run.
     */
    private static final Set<String> MOUTH_GEOMETRY_LOGGED = ConcurrentHashMap.newKeySet();
    /**
     * Player tick count until which a ferrous morph counts as attacking. tickFerrousAttackWindow
     * extends it on each tick the player swings, and the rear-armor check treats the player as
     * attacking while this tick is still in the future.
     */
    private static final Map<UUID, Integer> FERROUS_ATTACK_UNTIL = new ConcurrentHashMap<>();
    public static final String FERROUS_MORPH_ID = "mowziesmobs:ferrous_wroughtnaut";
    // Remaining digest ticks per player before a gronckle morph spits iron.
    private static final Map<UUID, Integer> GRONCKLE_DIGEST = new ConcurrentHashMap<>();
    /**
     * Ids that always count as ghosts. isGhostMorph checks NON_GHOST_MORPHS first, so an id on
     * both lists is not a ghost.
     */
    private static final Set<String> GHOST_MORPHS = Set.of("minecraft:vex", "minecraft:phantom",
            "iceandfire:ghost", "iceandfire:dread_ghoul", "iceandfire:dread_thrall", "iceandfire:dread_lich",
            "iceandfire:dread_horse", "iceandfire:dread_queen", "alexsmobs:spectre", "alexsmobs:soul_vulture",
            "twilightforest:wraith", "twilightforest:knight_phantom", "deeperdarker:stalker",
            "aquamirae:captain_cornelia");
    // Entity id path fragments that mark a mob as a ghost when it is not listed explicitly.
    private static final String[] GHOST_ID_KEYWORDS = {"ghost", "spectre", "specter", "wraith", "phantom", "spirit",
            "soul", "banshee", "poltergeist", "apparition", "revenant", "wight", "wisp", "haunt", "spook", "shade"};
    /**
     * Ids that never count as ghosts. They are checked before the explicit ghost list and before
     * the keyword scan.
     */
    private static final Set<String> NON_GHOST_MORPHS = Set.of("minecraft:wither", "minecraft:wither_skull",
            "minecraft:ender_dragon");
    /**
     * Players whose collision and gravity handleGhostPhasing has changed. resetGhostPhasing
     * restores those two flags only for players it removes from this set, so players who never
     * phased keep whatever other code set.
     */
    private static final Set<UUID> GHOST_PHASING = ConcurrentHashMap.newKeySet();
    /**
     * Vertical speed, in blocks per tick, while exactly one of jump and sneak is held in ghost
     * mode.
     */
    private static final double GHOST_FLY_SPEED = 0.3;
    /**
     * Current puff level per player, from 0 to 2. tickPufferfish moves it one step per tick toward
     * the level the surroundings call for and copies it into the morph_puff_state tag.
     */
    private static final Map<UUID, Integer> PUFFER_STATE = new ConcurrentHashMap<>();
    /**
     * Outer radii, in blocks, of the rings searched for a teleport spot, smallest first. The
     * config can limit how many rings are used, but never to more than this array's length.
     */
    private static final double[] ENDERMAN_SEARCH_RINGS = {8.0, 16.0, 32.0, 48.0};
    /**
     * Player tick count of the last in-water teleport attempt. It spaces attempts by either the
     * normal or the retry interval.
     */
    private static final Map<UUID, Integer> ENDERMAN_WATER_TP_TICK = new ConcurrentHashMap<>();
    /**
     * Player tick count of the last rain teleport. The water branch writes it too, so stepping out
     * of water into rain does not trigger a second teleport at once.
     */
    private static final Map<UUID, Integer> ENDERMAN_RAIN_TP_TICK = new ConcurrentHashMap<>();
    /**
     * Whether the last teleport ended on a dry spot. A dry landing selects the normal interval; a
     * wet or failed one selects the shorter retry interval.
     */
    private static final Map<UUID, Boolean> ENDERMAN_LAST_DRY = new ConcurrentHashMap<>();
    /**
     * Player tick count of the last water damage this class dealt itself. It limits that damage to
     * once per normal interval, even while teleport attempts retry faster.
     */
    private static final Map<UUID, Integer> ENDERMAN_WATER_DMG_TICK = new ConcurrentHashMap<>();
    // Players currently taking the handler's own water damage, so it is not tripled.
    private static final Set<UUID> ENDERMAN_INTERNAL_WATER_HURT = ConcurrentHashMap.newKeySet();
    /**
     * Number of consecutive rain teleports that did not land dry. The retry interval is used only
     * while this count is below maxRainChain, and a dry landing removes the entry.
     */
    private static final Map<UUID, Integer> ENDERMAN_RAIN_CHAIN = new ConcurrentHashMap<>();
    /**
     * Direction [x, z] kept across failed rain hops, so chained teleports keep moving one way. It
     * turns 90 degrees when that way finds nothing and is removed after a dry landing.
     */
    private static final Map<UUID, double[]> ENDERMAN_RAIN_HEADING = new ConcurrentHashMap<>();

    /**
     * Forwards an exception from a best-effort catch block to MorphDiag, with a short site tag and
     * a subject, so swallowed failures still reach the shared diagnostics.
     */
    private static void swallowDiag(String site, Object about, Throwable t) {
        MorphDiag.swallowCommon(site, about, t);
    }

    /**
     * Replaces the player's hitbox and eye height with the morph's each time the game recalculates
     * the size. Players without the capability keep the vanilla result.
     */
    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (event.getEntity() instanceof Player player) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> computeEntitySize(player, event, cap));
        }
    }

    /**
     * Debug logging is on when either the JVM system property or the config flag is set. If the
     * config cannot be read, for example before it is loaded, only the property counts.
     */
    private static boolean hitboxDebug() {
        try {
            return Boolean.getBoolean("morphsofpkg.hitboxDebug") || Config.HITBOX_DEBUG.get();
        } catch (Throwable ignored) {
            return Boolean.getBoolean("morphsofpkg.hitboxDebug");
        }
    }

    /**
     * Clip-fit counts as enabled when the config value cannot be read.
     */
    private static boolean clipFitEnabled() {
        try {
            return Config.CLIP_FIT.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Squeezes an oversized morph box toward player size when the full box does not fit where the player stands. */
    private static EntityDimensions clipFitDimensions(Player player, EntityDimensions full, boolean playerMorph) {
        // Player morphs and a null player keep the full box; only mob morphs are squeezed.
        if (!playerMorph && player != null) {
            if (!clipFitEnabled()) {
                return full;
            }
            // A box no more than 1.2 wide and 2.4 tall is returned unchanged, without testing the
            // world.
            if (full.f_20377_ <= 1.2F && full.f_20378_ <= 2.4F) {
                return full;
            }
            // Each squeeze step interpolates between the full box and a 0.6 by 1.8 floor. fits[i]
            // records whether that box, placed at the player's position, is free of collisions.
            try {
                Level level = player.m_9236_();
                double px = player.m_20185_();
                double py = player.m_20186_();
                double pz = player.m_20189_();
                EntityDimensions floor = EntityDimensions.m_20395_(0.6F, 1.8F);
                boolean[] fits = new boolean[MorphClipFit.SQUEEZE_STEPS.length];
                for (int i = 0; i < fits.length; i++) {
                    double t = MorphClipFit.SQUEEZE_STEPS[i];
                    float w = (float) MorphClipFit.widthAt(full.f_20377_, floor.f_20377_, t);
                    float h = (float) MorphClipFit.heightAt(full.f_20378_, floor.f_20378_, t);
                    fits[i] = level.m_45756_(player, EntityDimensions.m_20395_(w, h).m_20384_(px, py, pz));
                }
                // When the first step's box is free, the full box is returned as it is, rather
                // than a box rebuilt from that step.
                if (fits[0]) {
                    return full;
                }
                // Otherwise chooseSqueeze picks a step index from the flags, and the width and
                // height are worked out again for that step to build the returned box.
                int pick = MorphClipFit.chooseSqueeze(fits);
                double t = MorphClipFit.SQUEEZE_STEPS[pick];
                float w = (float) MorphClipFit.widthAt(full.f_20377_, floor.f_20377_, t);
                float h = (float) MorphClipFit.heightAt(full.f_20378_, floor.f_20378_, t);
                if (hitboxDebug()) {
                    LOGGER.info("[MorphClip] sikisma: kutu {}x{} -> {}x{} (basamak {}, serbest={})",
                            full.f_20377_, full.f_20378_, w, h, MorphClipFit.squeezeStepNames().get(pick),
                            Arrays.toString(fits));
                }
                return EntityDimensions.m_20395_(w, h);
            } catch (Throwable ignored) {
                return full;
            }
        }
        return full;
    }

    /** Places a held entity at the given spot, lifted to the first height where its box is free. */
    private static void parkHeld(Player player, Entity held, double x, double y, double z) {
        // With clip-fit off, the entity is placed exactly at the requested spot, even when that
        // spot is inside blocks.
        if (!clipFitEnabled()) {
            held.m_6034_(x, y, z);
            return;
        }
        try {
            Level level = player.m_9236_();
            // Tests each lift offset using the held entity's box for its current pose, moved to
            // the target spot. chooseHoldStep picks a step from the free flags, and holdLift turns
            // that step back into an offset.
            boolean[] free = new boolean[MorphClipFit.HOLD_LIFT_STEPS.length];
            for (int i = 0; i < free.length; i++) {
                double lift = MorphClipFit.HOLD_LIFT_STEPS[i];
                free[i] = level.m_45756_(held, held.m_6972_(held.m_20089_()).m_20384_(x, y + lift, z));
            }
            int step = MorphClipFit.chooseHoldStep(free);
            held.m_6034_(x, y + MorphClipFit.holdLift(step), z);
        } catch (Throwable ignored) {
            held.m_6034_(x, y, z);
        }
    }

    private static void applyRegistryFallbackSize(EntityEvent.Size event, EntityType<?> morphType, float variantScale,
            Pose pose) {
        EntityDimensions reg = morphType.m_20680_();
        // A variant scale of zero or less counts as 1.
        float scale = variantScale > 0.0F ? variantScale : 1.0F;
        EntityDimensions dims = EntityDimensions.m_20395_(reg.f_20377_ * scale, reg.f_20378_ * scale);
        // Eye height is 85% of the box height, kept at least 0.01 below the top and never under
        // 0.1. For example, height 2.0 gives 1.7, while height 0.1 gives 0.085, which is raised to
        // 0.1.
        float eye = Math.max(0.1F, Math.min(dims.f_20378_ * 0.85F, dims.f_20378_ - 0.01F));
        if (pose == Pose.CROUCHING) {
            eye = MorphEyeHeight.poseEyeHeight(Pose.CROUCHING, eye);
        }
        if (hitboxDebug()) {
            try {
                LOGGER.info("[MorphHitbox] SIZE morph={} pose={} kaynak=registry-fallback \u2192 kutu={}x{} g\u00f6z={}",
                        EntityType.m_20613_(morphType), pose, dims.f_20377_, dims.f_20378_, eye);
            } catch (Throwable ignored) {
                // debug logging only
            }
        }
        // The true flag makes setNewSize derive its own eye height from the new size, so
        // setNewEyeHeight has to come after it for the computed value to stick.
        event.setNewSize(dims, true);
        event.setNewEyeHeight(eye);
    }

    /**
     * Runs on every living tick, on both sides, for players who are not spectating.
     * applyGhostLivingTick chooses between the client and server ghost behaviour, and any failure
     * is swallowed so the living tick goes on.
     */
    @SubscribeEvent
    public static void onLivingTickGhost(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (player.m_9236_() != null && !player.m_5833_()) {
                try {
                    player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                            .ifPresent(cap -> applyGhostLivingTick(player, cap));
                } catch (Throwable ignored) {
                    // ghost ticking must never break the living tick
                }
            }
        }
    }

    /**
     * Lowest priority, so this runs after the other handlers of the player tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the body runs once per tick, after that tick's
        // movement.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        // These calls run on both logical sides; only the laser, sonic-boom and shot-cleanup steps
        // are server-only.
        MutantMorphHandler.releaseStuckInvulnerability(player);
        SirenCharm.tick(player);
        // The laser ticks only on the server, and only while a laser is active for this UUID.
        if (!player.m_9236_().f_46443_ && VanillaAbilityHandler.hasActiveLaser(player.m_20148_())) {
            VanillaAbilityHandler.tickGuardianLaser(player);
        }
        if (player instanceof ServerPlayer spBoom) {
            VanillaAbilityHandler.tickWardenBoom(spBoom);
        }
        // Shot cleanup runs on the server every 40 ticks, which is two seconds.
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer spTick && player.f_19797_ % 40 == 0) {
            VanillaAbilityHandler.tickShotCleanup(spTick);
        }
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> applyPlayerTickMorph(player, cap));
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Ferrous rear armor is checked first. A blocked hit therefore never reaches the ally,
        // mutant or fire checks, and only the fire visual is cleared.
        if (event.getAmount() > 0.0F && event.getEntity() instanceof Player armorPlayer
                && ferrousRearArmorBlocks(armorPlayer, event.getSource())) {
            event.setCanceled(true);
            MorphFireVisual.clear(armorPlayer);
            return;
        }
        // Damage from a mob that MutantMorphHandler ties to a player is cancelled unless
        // MutantMorphPolicy allows it. The policy gets two flags: whether the victim is that
        // player, and whether the victim is a tamed animal whose owner UUID equals that player's.
        if (event.getAmount() > 0.0F && event.getSource().m_7639_() instanceof Mob allyMob) {
            Player allyOwner = MutantMorphHandler.allyOwnerOf(allyMob);
            if (allyOwner != null) {
                LivingEntity allyVictim = event.getEntity();
                boolean victimIsOwner = allyVictim == allyOwner;
                boolean victimIsOwnedPet = allyVictim instanceof TamableAnimal tamed
                        && (tamed.m_21824_() && allyOwner.m_20148_().equals(tamed.m_21805_()));
                if (!MutantMorphPolicy.allyMayHurt(victimIsOwner, victimIsOwnedPet)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // Every attack made by a player is reported here, whatever the amount, even if a later
        // handler cancels it.
        if (event.getSource().m_7639_() instanceof Player mutantAttacker) {
            LivingEntity mutantVictim = event.getEntity();
            MutantMorphHandler.onPlayerHit(mutantAttacker, mutantVictim);
        }
        // A positive fire-tagged attack on a player ends this handler whether or not the morph is
        // immune. The grab shield below only covers non-players, so returning here skips nothing
        // for players.
        if (event.getAmount() > 0.0F && event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && event.getEntity() instanceof Player firePlayer) {
            firePlayer.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> extinguishFireImmunity(firePlayer, event, cap));
            return;
        }
        LivingEntity victim = event.getEntity();
        // A living non-player held by any player is shielded: every attack on it is cancelled
        // except the two exempt damage types and shake damage from the player who carries it.
        if (!(victim instanceof Player) && victim != null && victim.m_6084_() && event.getAmount() > 0.0F
                && isEntityGrabbed(victim)) {
            DamageSource src = event.getSource();
            Entity srcEnt = src.m_7639_();
            // Grabbed entities only take void/kill damage or the carrier's own shake damage
            boolean carrierShake = shakeDamageInProgress && srcEnt instanceof Player carrier
                    && dragonGrabbed.getOrDefault(carrier.m_20148_(), List.of()).contains(victim);
            if (!src.m_276093_(DamageTypes.f_268671_) && !src.m_276093_(DamageTypes.f_268722_) && !carrierShake) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Lowest priority plus an early return on cancelled events, so MutantMorphHandler sees only
     * hits that got past every other hurt handler, with the amount those handlers left.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMutantLethalHurt(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        try {
            MutantMorphHandler.onLethalHurt(event);
        } catch (Throwable ignored) {
            // lethal-hurt handling is best effort
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // A player is never hurt by their own beam. The same holds for their own breath, whether
        // the breath is the cause or the direct source of the damage.
        if (event.getEntity() instanceof Player beamOwner
                && AcBeamChannel.isOwnBeamDamage(beamOwner, event.getSource().m_7639_())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof Player breathOwner && (DragonSelfBreathGuard.isOwnBreath(breathOwner,
                event.getSource().m_7639_())
                || DragonSelfBreathGuard.isOwnBreath(breathOwner, event.getSource().m_7640_()))) {
            event.setCanceled(true);
            return;
        }
        // While the sculptor trial guards the player, some damage is cancelled outright. Any
        // damage that gets through is reported to the trial before the morph rules below run.
        if (event.getEntity() instanceof Player trialOwner && SculptorGeomancy.isGuarded(trialOwner)) {
            if (SculptorGeomancy.shouldCancelDamage(trialOwner, event.getSource())) {
                event.setCanceled(true);
                return;
            }
            SculptorGeomancy.onTrialDamaged(trialOwner);
        }
        // Non-player victims only get the release resistance and the grab shield; the morph damage
        // rules after this block apply to players.
        if (!(event.getEntity() instanceof Player)) {
            LivingEntity victim = event.getEntity();
            if (victim != null && victim.m_6084_()) {
                // Recently released entities take reduced damage for a short while
                Long until = releaseResistUntil.get(victim.m_20148_());
                // For example, an entity released at game time 1000 keeps its resistance until
                // 1060. A hit at 1030 is cut to 40%, and the first hit at or after 1060 deals full
                // damage and removes the entry.
                if (until != null) {
                    long now = victim.m_9236_().m_46467_();
                    if (now < until) {
                        event.setAmount(event.getAmount() * 0.4F);
                    } else {
                        releaseResistUntil.remove(victim.m_20148_());
                    }
                }
                if (isEntityGrabbed(victim)) {
                    DamageSource src = event.getSource();
                    Entity srcEnt = src.m_7639_();
                    boolean carrierShake = shakeDamageInProgress && srcEnt instanceof Player carrier
                            && dragonGrabbed.getOrDefault(carrier.m_20148_(), List.of()).contains(victim);
                    if (!src.m_276093_(DamageTypes.f_268671_) && !src.m_276093_(DamageTypes.f_268722_) && !carrierShake) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
            return;
        }
        Player player = (Player) event.getEntity();
        // The morph's own damage rules change the event only on the server.
        if (!player.m_9236_().f_46443_) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> handleMorphDamageTaken(event, player, cap));
        }
        // Any hurt event on a player interrupts an active laser, even one that the rules above
        // reduced to zero.
        VanillaAbilityHandler.interruptGuardianLaser(player);
        // Amounts reduced to zero or less skip the armor, attacker and lethal steps.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        // The rear-armor check is run again here, after the morph rules may have changed the
        // amount, for hurt events that get this far.
        if (ferrousRearArmorBlocks(player, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // The attacker's morph bonuses scale the amount before the lethal check below compares it
        // with health.
        if (event.getSource().m_7639_() instanceof Player attacker) {
            attacker.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> handleMorphDamageDealt(event, attacker, cap));
        }
        // Lethal handling runs last, so it compares the final amount with the player's current
        // health.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> handleMorphLethalDamage(event, player, cap));
    }

    /** Discards this player's slime offspring within 32 blocks whose despawn time has passed. */
    private static void checkSlimeOffspringDespawn(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        UUID playerUUID = player.m_20148_();
        // A slime qualifies only if both tags are set, the owner UUID equals this player's and the
        // despawn game time has been reached. For example, a despawn time of 500 is discarded at
        // game time 500. The search box is the player's box grown by 32 blocks.
        List<Slime> slimes = player.m_9236_()
                .m_6443_(Slime.class, player.m_20191_().m_82400_(32.0),
                slime -> slime.getPersistentData().m_128441_("morph_owner")
                && slime.getPersistentData().m_128342_("morph_owner").equals(playerUUID)
                && slime.getPersistentData().m_128441_("morph_despawn_time")
                && slime.getPersistentData().m_128454_("morph_despawn_time") <= player.m_9236_().m_46467_()
                && slime.m_6084_());
        for (Slime slime : slimes) {
            slime.m_146870_();
        }
    }

    private static void executeAbility(Player player, EntityType<?> morphType) {
        // The gates run in a fixed order: stone troll, soul belt, the belt rule for absorbed
        // morphs, the other belt rules, then stored restrictions. Each one returns before any
        // cooldown is read or set.
        if (TrollStoneState.isStone(player)) return;
        if (SoulBelt.blocksAbilities(player)) {
            player.m_5661_(Component.m_237115_("morph.ability.soul_belt_required"), true);
            return;
        }
        if (BeltRestrictions.blocksAbsorbedWithoutBelt(player)) {
            player.m_5661_(Component.m_237115_("morph.ability.soul_belt_required"), true);
            return;
        }
        if (BeltRestrictions.blocksAbility(player)) {
            BeltRestrictions.notifyMissing(player);
            return;
        }
        if (MorphRuleStore.restricted(player, MorphRestrictions.Kind.ABILITIES)) {
            MorphRestrictionsHandler.notifyBlocked(player, MorphRestrictions.Kind.ABILITIES);
            return;
        }
        // key holds only the registry path, so morphs from different namespaces with the same path
        // share switch cases and cooldown keys. The namespace checks inside some cases tell them
        // apart.
        ResourceLocation morphKey = ForgeRegistries.ENTITY_TYPES.getKey(morphType);
        String key = morphKey.m_135815_();
        DragonMorphPolicy.Kind dragonKind = DragonMorphPolicy.kindOf(morphKey.m_135827_());
        // Morphs covered by the dragon policy are handled first, with one cooldown key for the
        // primary use and another for the secondary (sneak) use. When executeDragonAbility does
        // not recognise the species it returns false and routing continues below.
        if (dragonKind != DragonMorphPolicy.Kind.NONE) {
            boolean dragonSecondary = DragonMorphPolicy.isSecondaryKey(player.m_6144_());
            String dragonCd = DragonMorphPolicy.abilityCooldownKey(key, dragonSecondary);
            if (MorphManager.isAbilityOnCooldown(player.m_20148_(), dragonCd)) return;
            if (executeDragonAbility(player, key, dragonKind)) return;
        }
        // Morphs without a registered active ability get a message and nothing else.
        if (!MorphAbilityRouting.hasActiveAbility(morphKey.m_135827_(), key)) {
            player.m_5661_(Component.m_237115_("morph.ability.no_active"), true);
            return;
        }
        boolean cobbleSkill = player.m_6144_();
        String abilityKey = key;
        // For these four paths in the twilight forest namespace, sneaking uses a separate
        // cooldown; for example the key hydra becomes hydra:shift, so the two abilities keep
        // independent timers.
        boolean tfShiftAbility = "lich".equals(key) || "snow_queen".equals(key)
                || "alpha_yeti".equals(key) || "hydra".equals(key);
        if (tfShiftAbility && TwilightForestPolicy.isTwilightForest(morphKey.m_135827_()) && player.m_6144_()) {
            abilityKey = key + ":shift";
        }
        // Types that CobblemonSupport recognises key their cooldown by species and sneak state. An
        // empty species keeps the earlier key.
        if (CobblemonSupport.isCobblemonType(morphType)) {
            String cobbleSpecies = CobblemonSupport.activeSpecies(player);
            if (!cobbleSpecies.isEmpty()) {
                abilityKey = MorphAbilityRouting.pokemonCooldownKey(cobbleSpecies, cobbleSkill);
            }
        }
        // This single cooldown check covers every route below. Each route sets its own cooldown,
        // mostly in seconds through setAbilityCooldown.
        if (MorphManager.isAbilityOnCooldown(player.m_20148_(), abilityKey)) return;

        // The namespace helpers return true when they handled the ability, which ends routing.
        // They are given abilityKey so they can set the right cooldown themselves.
        if (BatmanMorphPolicy.isBatman(morphKey.m_135827_()) && BatmanMorphBridge.serverAbility(player, key)) {
            MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                    BatmanMorphPolicy.abilityCooldownSeconds(key));
            return;
        }

        // A null message means no jumpscare happened, and routing continues.
        if (FnafMorphPolicy.isFnaf(morphKey.m_135827_())) {
            String fnafMsg = FnafMorphAbilityHelper.jumpscare(player, morphKey.m_135827_(), morphKey.m_135815_());
            if (fnafMsg != null) {
                player.m_5661_(Component.m_237115_(fnafMsg), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 8);
                return;
            }
        }

        if (TwilightForestAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;
        if (BornInChaosAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;
        if (UntamedWildsAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;
        if (AlexsMobsAbilityHelper.dispatch(player, morphKey, key, abilityKey)) return;

        // Vanilla ability handling comes after all the namespace helpers and before the per-path
        // switch.
        if (VanillaAbilityHandler.execute(player, key)) return;

        // Cases that set a cooldown mostly use key. The shared generic cases use abilityKey so
        // that sneak and species variants keep separate timers. Cases without a setAbilityCooldown
        // call rely on their helper or set none.
        switch (key) {
            case "mutant_zombie", "mutant_creeper", "mutant_skeleton", "mutant_enderman",
                    "spider_pig", "mutant_snow_golem" -> MutantMorphHandler.ability(player, key);
            case "endermite" -> {
                endermiteBlink(player);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            // Sneaking triggers a wing blast on its own 10-second key. Otherwise the automatic
            // breath stream starts, and that stream sets its cooldown only when it ends.
            case "fire_dragon", "ice_dragon", "lightning_dragon" -> {
                if (player.m_6144_()) {
                    String wingKey = key + ":wingblast";
                    if (MorphManager.isAbilityOnCooldown(player.m_20148_(), wingKey)) return;
                    boolean touched = ModdedMobAbilityHelper.iafDragonWingblast(player, morphType);
                    player.m_5661_(Component.m_237115_(touched
                            ? "morph.ability.dragon.wingblast"
                            : "morph.ability.dragon.wingblast_empty"), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), wingKey, 10);
                } else {
                    startDragonStreamAuto(player);
                }
            }
            case "gorgon" -> {
                if (ModdedMobAbilityHelper.gorgonPetrify(player))
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "guster" -> {
                if (ModdedMobAbilityHelper.gusterTornado(player))
                    player.m_5661_(Component.m_237115_("morph.ability.guster.tornado"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "stymphalian_bird" -> {
                if (ModdedMobAbilityHelper.stymphFeathers(player))
                    player.m_5661_(Component.m_237115_("morph.ability.stymph.feathers"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.stymph.fail"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 3);
            }
            case "siren" -> {
                ModdedMobAbilityHelper.sirenSong(player);
                player.m_5661_(Component.m_237115_("morph.ability.siren.song"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "myrmex_queen" -> {
                ModdedMobAbilityHelper.myrmexQueenPheromone(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.queen"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            case "myrmex_soldier" -> {
                if (ModdedMobAbilityHelper.myrmexSoldierSting(player))
                    player.m_5661_(Component.m_237115_("morph.ability.myrmex.soldier"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "myrmex_worker" -> {
                ModdedMobAbilityHelper.myrmexWorkerRegen(player);
                player.m_5661_(Component.m_237115_("morph.ability.myrmex.worker"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 20);
            }
            case "dread_lich" -> {
                if (ModdedMobAbilityHelper.dreadLichSoulDrain(player))
                    player.m_5661_(Component.m_237115_("morph.ability.dread_lich.drain"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.myrmex.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 15);
            }
            case "dread_beast" -> {
                ModdedMobAbilityHelper.dreadBeastRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.dread_beast.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 25);
            }
            case "gammaroach" -> {
                ModdedMobAbilityHelper.gammaroachSpray(player);
                player.m_5661_(Component.m_237115_("morph.ability.gammaroach.spray"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 12);
            }
            case "vesper" -> {
                ModdedMobAbilityHelper.vesperScreech(player);
                player.m_5661_(Component.m_237115_("morph.ability.vesper.screech"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "hullbreaker" -> {
                ModdedMobAbilityHelper.hullbreakerBash(player);
                player.m_5661_(Component.m_237115_("morph.ability.hullbreaker.bash"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            case "tremorsaurus" -> {
                ModdedMobAbilityHelper.tremorsaurusRoar(player);
                player.m_5661_(Component.m_237115_("morph.ability.tremorsaurus.roar"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 16);
            }
            // Both beam paths start the same channel, which handles its own timing.
            case "tremorzilla" -> AcBeamChannel.start(player, morphType);
            case "luxtructosaurus" -> AcBeamChannel.start(player, morphType);
            case "vallumraptor" -> {
                ModdedMobAbilityHelper.vallumraptorLeap(player);
                player.m_5661_(Component.m_237115_("morph.ability.vallumraptor.leap"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
            }
            case "magnetron" -> {
                ModdedMobAbilityHelper.magnetronSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.magnetron.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            case "corrodent" -> {
                ModdedMobAbilityHelper.corrodentAcid(player);
                player.m_5661_(Component.m_237115_("morph.ability.corrodent.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            case "subterranodon" -> {
                ModdedMobAbilityHelper.subterranodonLaunch(player);
                player.m_5661_(Component.m_237115_("morph.ability.subterranodon.launch"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
            }
            case "umvuthi" -> {
                ModdedMobAbilityHelper.umvuthiSunstrike(player);
                player.m_5661_(Component.m_237115_("morph.ability.umvuthi.sunstrike"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 10);
            }
            // MorphAbilityRouting uses the sneak state to choose between the ice crystal and the
            // breath.
            case "frostmaw" -> {
                if (MorphAbilityRouting.frostmawAbility(player.m_6144_()) == MorphAbilityRouting.FrostmawAbility.ICE_CRYSTAL) {
                    ModdedMobAbilityHelper.frostmawIceCrystal(player);
                    player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icecrystal"), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else {
                    // A refused breath keeps its own cooldown or already-flowing message.
                    if (startFrostmawBreath(player)) {
                        player.m_5661_(Component.m_237115_("morph.ability.frostmaw.icebreath"), true);
                    }
                }
            }
            case "ferrous_wroughtnaut" -> {
                ModdedMobAbilityHelper.wroughtnautSlam(player);
                player.m_5661_(Component.m_237115_("morph.ability.wroughtnaut.slam"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 8);
            }
            // Toggles the guard; no cooldown is set here.
            case "sculptor" -> SculptorGeomancy.toggleGuard(player);
            case "naga" -> {
                ModdedMobAbilityHelper.nagaAcidSpit(player);
                player.m_5661_(Component.m_237115_("morph.ability.naga.acid"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 5);
            }
            // No cooldown is set here, and the message shows only when HydraAbilityHelper reports
            // a breath.
            case "hydra" -> {
                if (HydraAbilityHelper.breath(player))
                    player.m_5661_(Component.m_237115_("morph.ability.hydra.breath"), true);
            }
            case "cockatrice" -> {
                if (ModdedMobAbilityHelper.gorgonPetrify(player))
                    player.m_5661_(Component.m_237115_("morph.ability.gorgon.stone"), true);
                else player.m_5661_(Component.m_237115_("morph.ability.gorgon.no_target"), true);
                MorphManager.setAbilityCooldown(player.m_20148_(), key, 30);
            }
            // Reads the species from the variant's Pokemon compound. Sneaking runs the species'
            // special skill, with a cooldown taken from that skill; otherwise the player performs
            // a species move with a 3-second cooldown. Nothing happens when the variant has no
            // NBT.
            case "pokemon" -> {
                IMorphCapability cobData = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
                MorphVariant cobVariant = cobData != null ? cobData.getCurrentVariant() : null;
                if (cobVariant != null && cobVariant.getNbtData() != null) {
                    CompoundTag pokemonNbt = cobVariant.getNbtData().m_128469_("Pokemon");
                    String species = pokemonNbt.m_128461_("Species");
                    if (player.m_6144_()) {
                        if (CobblemonSupport.speciesSpecialSkill(player, species)) {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.move",
                                CobblemonSupport.speciesName(species),
                                CobblemonSupport.specialSkillComponent(species)), true);
                            MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                                CobblemonAbilityPolicy.cooldownSeconds(CobblemonSupport.speciesSkill(species)));
                        }
                    } else if (CobblemonSupport.performSpeciesMove(player, pokemonNbt)) {
                        // The message falls back from the strongest move to the signature move,
                        // and then to a generic attack text.
                        String moveName = CobblemonSupport.strongestMoveName(pokemonNbt);
                        if (moveName == null) moveName = CobblemonSupport.signatureMoveName(species);
                        if (moveName != null) {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.move",
                                CobblemonSupport.speciesName(species),
                                CobblemonSupport.moveComponent(moveName)), true);
                        } else {
                            player.m_5661_(Component.m_237110_("morph.ability.cobblemon.attack",
                                CobblemonSupport.speciesName(species)), true);
                        }
                        MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 3);
                    }
                }
            }
            case "endersoul_clone" -> MutantMorphHandler.endersoulCloneTeleport(player);
            // These paths share one case. Only the deeper-darker namespace gets signature effects;
            // other namespaces with the same path fall through to the generic chain.
            case "stalker", "shattered", "shriek_worm", "sludge", "sculk_leech", "angler_fish", "sculk_snapper" -> {
                boolean ddOwn = DeeperDarkerPolicy.isDeeper(morphKey.m_135827_());
                DeeperDarkerPolicy.Signature ddSig = ddOwn
                        ? DeeperDarkerPolicy.signature(key) : DeeperDarkerPolicy.Signature.NONE;
                // Slime-split ends the case with break after showing its own message and setting
                // its own cooldown.
                if (ddSig == DeeperDarkerPolicy.Signature.SLIME_SPLIT) {
                    VanillaAbilityHandler.slimeSplit(player,
                            DeeperDarkerPolicy.splitEntityId(morphKey.m_135827_(), key));
                    player.m_5661_(Component.m_237115_(DeeperDarkerPolicy.messageKey(ddSig)), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            DeeperDarkerPolicy.cooldownSeconds(ddSig));
                    break;
                }
                // A null message, whether from another namespace or from a helper that did
                // nothing, moves on to the explosion and generic attack fallbacks.
                String ddMsg = ddOwn ? DeeperDarkerAbilityHelper.apply(player, key) : null;
                if (ddMsg != null) {
                    player.m_5661_(Component.m_237115_(ddMsg), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            DeeperDarkerPolicy.cooldownSeconds(ddSig));
                } else if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 4);
                }
            }
            // Same structure as the case above, with NaturalistPolicy deciding the namespace, the
            // signature and the cooldown.
            case "bear", "lion", "alligator", "elephant", "rhino", "hippo", "giraffe", "moose",
                    "boar", "snake", "coral_snake", "rattlesnake", "vulture" -> {
                boolean nOwn = NaturalistPolicy.isNaturalist(morphKey.m_135827_());
                NaturalistPolicy.Signature nSig = nOwn
                        ? NaturalistPolicy.signature(key) : NaturalistPolicy.Signature.NONE;
                String nMsg = nOwn ? NaturalistAbilityHelper.apply(player, key) : null;
                if (nMsg != null) {
                    player.m_5661_(Component.m_237115_(nMsg), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            NaturalistPolicy.cooldownSeconds(nSig));
                } else if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 4);
                }
            }
            // Same structure again, with AquamiraePolicy deciding the namespace, the signature and
            // the cooldown.
            case "abyssal_scyphoid", "anglerfish", "captain_cornelia", "eel", "golden_moth", "maw", "maze_mother", "spinefish", "tortured_soul" -> {
                boolean aOwn = AquamiraePolicy.isAquamirae(morphKey.m_135827_());
                AquamiraePolicy.Signature aSig = aOwn
                        ? AquamiraePolicy.signature(key) : AquamiraePolicy.Signature.NONE;
                String aMsg = aOwn ? AquamiraeAbilityHelper.apply(player, key) : null;
                if (aMsg != null) {
                    player.m_5661_(Component.m_237115_(aMsg), true);
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey,
                            AquamiraePolicy.cooldownSeconds(aSig));
                } else if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), abilityKey, 4);
                }
            }
            // Any other path uses only the explosion and generic attack fallbacks, keyed by the
            // plain path.
            default -> {
                if (MorphExplosionAbility.trigger(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 6);
                } else if (ModdedMobAbilityHelper.genericCreatureAttack(player)) {
                    MorphManager.setAbilityCooldown(player.m_20148_(), key, 4);
                }
            }
        }
    }

    /**
     * Breaks blocks around the player without drops, passing the player as the breaker. The region
     * is the player's box grown by one block on each side.
     */
    private static void destroyBlocksAroundDragon(Player player) {
        Level level = player.m_9236_();
        AABB box = player.m_20191_().m_82400_(1.0);
        // Each bound is floored, so the block containing the box's max edge is included; for
        // example, a box from 10.2 to 12.8 on x covers blocks 10 to 12.
        int minX = Mth.m_14107_(box.f_82288_), maxX = Mth.m_14107_(box.f_82291_);
        int minY = Mth.m_14107_(box.f_82289_), maxY = Mth.m_14107_(box.f_82292_);
        int minZ = Mth.m_14107_(box.f_82290_), maxZ = Mth.m_14107_(box.f_82293_);

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    // Skips air, any block holding a fluid, and unbreakable blocks, whose destroy
                    // speed is negative.
                    if (state.m_60795_() || !state.m_60819_().m_76178_()) continue;
                    if (state.m_60800_(level, pos) < 0.0F) continue;
                    Block block = state.m_60734_();
                    // A fixed list of block types is never broken either.
                    if (block == Blocks.f_50752_ || block == Blocks.f_50080_ || block == Blocks.f_50723_
                            || block == Blocks.f_220863_ || block == Blocks.f_50257_
                            || block == Blocks.f_50258_ || block == Blocks.f_50446_
                            || block == Blocks.f_50375_) continue;
                    level.m_46953_(pos, false, player);
                }
            }
        }
    }

    static int getAquaticLandTicks(UUID uuid) {
        // Reads only the client map. -1 means there is no entry, so the player is not on land in a
        // water-mob morph on the client.
        return CLIENT_AQUATIC_LAND_TICKS.getOrDefault(uuid, -1);
    }

    public static boolean isWaterMob(EntityType<?> entityType) {
        // Hard-coded vanilla types return true without touching the cache.
        if (entityType == EntityType.f_20490_ || entityType == EntityType.f_147039_ ||
            entityType == EntityType.f_20562_ || entityType == EntityType.f_20455_ ||
            entityType == EntityType.f_20563_ || entityType == EntityType.f_20480_ ||
            entityType == EntityType.f_147034_ || entityType == EntityType.f_20556_ ||
            entityType == EntityType.f_20519_ || entityType == EntityType.f_20489_ ||
            entityType == EntityType.f_20516_ || entityType == EntityType.f_20559_) {
            return true;
        }

        // Other types go through WATER_MOB_CACHE. A null result from computeWaterMob is not
        // stored, so an unresolved class is tried again on the next call.
        Boolean cached = WATER_MOB_CACHE.get(entityType);
        if (cached != null) return cached;
        Boolean computed = computeWaterMob(entityType);
        if (computed != null) WATER_MOB_CACHE.put(entityType, computed);
        return computed != null && computed;
    }

    /** Su mobu kararını hesaplar; null ise sınıf çözülemedi ve sonuç cache'lenmez. */
    private static Boolean computeWaterMob(EntityType<?> entityType) {
        // The id checks run in order: listed ids and mobs that dry out on land are water mobs,
        // hybrid aquatics are not. A failed id lookup falls through to the class check.
        try {
            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            if (WATER_MOB_IDS.contains(entityId)) return true;
            if (HybridAquaticPolicy.driesOnLand(entityId)) return true;
            if (HybridAquaticPolicy.isHybridAquatic(entityId)) return false;
        } catch (Throwable ignored) {}

        // Otherwise, a type whose resolved class extends WaterAnimal counts as a water mob.
        Class<?> entityClass = EntityClassResolver.classOfAny(entityType);
        if (entityClass == null) return null;
        return WaterAnimal.class.isAssignableFrom(entityClass);
    }

    public static boolean isSunBurningMob(EntityType<?> entityType) {
        // Fixed vanilla types that take sun damage and catch fire in the player tick.
        return entityType == EntityType.f_20501_ ||
               entityType == EntityType.f_20530_ ||
               entityType == EntityType.f_20458_ ||
               entityType == EntityType.f_20562_ ||
               entityType == EntityType.f_20524_ ||
               entityType == EntityType.f_20481_ ||
               entityType == EntityType.f_20497_ ||
               entityType == EntityType.f_20509_;
    }

    public static boolean isWaterDamagingMob(EntityType<?> entityType) {
        // Two vanilla types, plus one alexsmobs id, take water and rain damage in the player tick.
        return entityType == EntityType.f_20566_ ||
               entityType == EntityType.f_20551_ ||
               ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString().equals("alexsmobs:guster");
    }

    /**
     * Fire immunity: either the type list, or for Cobblemon types the
     * species' abilities. The variant may be null — then only the type list is used.
     */
    private static boolean isFireImmune(EntityType<?> entityType, MorphVariant variant) {
        // The plain type list is checked first. Only types that CobblemonSupport recognises go on
        // to the species abilities read from the variant's NBT.
        if (isFireImmune(entityType)) return true;
        if (variant == null || !CobblemonSupport.isCobblemonType(entityType)) return false;
        String species = CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData());
        return CobblemonSupport.abilitiesForSpecies(species)
            .contains(MorphAbility.FIRE_IMMUNE);
    }

    private static boolean isFireImmune(EntityType<?> entityType) {
        // The alexsmobs ids here match the list in handleAlexsMobsProtections; changing one list
        // without the other makes the two fire protections disagree.
        String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
        return entityType == EntityType.f_20551_ ||
               entityType == EntityType.f_20453_ ||
               entityType == EntityType.f_20468_ ||
               entityType == EntityType.f_20482_ ||
               entityType == EntityType.f_20496_ ||
               entityType == EntityType.f_20497_ ||
               entityType == EntityType.f_20500_ ||
               entityType == EntityType.f_20531_ ||
               entityId.equals("alexsmobs:riverwolf") ||
               entityId.equals("alexsmobs:toucan") ||
               entityId.equals("alexsmobs:guster") ||
               entityId.equals("alexsmobs:laviathan") ||
               entityId.equals("alexsmobs:cosmaw") ||
               entityId.equals("alexsmobs:void_worm") ||
               entityId.equals("alexsmobs:endergrade") ||
               entityId.equals("alexsmobs:warped_mosco") ||
               entityId.equals("alexsmobs:straddler");
    }

    private static boolean hasFallResistance(EntityType<?> entityType) {
        // Types for which handleMorphDamageTaken cancels one damage type and resets fall distance.
        return entityType == EntityType.f_20553_ ||
               entityType == EntityType.f_20505_ ||
               entityType == EntityType.f_20452_ ||
               entityType == EntityType.f_20517_ ||
               entityType == EntityType.f_20555_ ||
               entityType == EntityType.f_20508_ ||
               entityType == EntityType.f_20549_ ||
               entityType == EntityType.f_20460_ ||
               entityType == EntityType.f_20490_;
    }

    private static boolean hasMagmaWalk(EntityType<?> entityType) {
        // Types that ignore one extra damage type in handleMorphDamageTaken, alongside the
        // fire-immune ones.
        return entityType == EntityType.f_20482_ ||
               entityType == EntityType.f_20468_;
    }

    private static boolean isTrollMorph(EntityType<?> entityType) {
        // Exact match on the full id, so only this namespace and path count.
        return ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString().equals("iceandfire:troll");
    }

    /** Troll taş hâli: taşken yatay hareket durur, yukarı hız kesilir;
     *  sunucuda durum değişince oyuncuya mesaj gösterilir. */
    private static void trollSunStone(Player player) {
        // TrollStoneState holds the shared stone flag that the ability and attack blocks read.
        // TROLL_STONE_STATE below only tracks changes for the status message.
        boolean stone = TrollStoneState.compute(player);
        TrollStoneState.update(player, stone);
        if (stone) {
            // Zeroes horizontal motion and caps vertical motion at zero, so the player can fall
            // but not rise. It also clears two movement flags and the fall distance, and marks the
            // entity so the changed velocity is sent to the client.
            player.m_20334_(0, Math.min(0, player.m_20184_().f_82480_), 0);
            player.m_6862_(false);
            player.m_6858_(false);
            player.m_183634_();
            player.f_19864_ = true;
        }
        // The messages are server-only.
        if (player.m_9236_().f_46443_) return;
        // put returns the previous value, and null on the first tick counts as not stone. For
        // example, false then true shows the stone message once, true then false shows the unstone
        // message, and an unchanged state shows nothing.
        Boolean wasStone = TROLL_STONE_STATE.put(player.m_20148_(), stone);
        if (stone && (wasStone == null || !wasStone)) {
            player.m_5661_(Component.m_237115_("morph.ability.troll.stone"), true);
        } else if (!stone && wasStone != null && wasStone) {
            player.m_5661_(Component.m_237115_("morph.ability.troll.unstone"), true);
        }
    }

    private static void handleAlexsMobsProtections(Player player, EntityType<?> entityType, LivingHurtEvent event) {
        // Cancels three damage types for the listed ids and clears the fire visual. A failed id
        // lookup is ignored.
        try {
            String entityId = ForgeRegistries.ENTITY_TYPES.getKey(entityType).toString();
            if ((entityId.equals("alexsmobs:riverwolf") ||
                entityId.equals("alexsmobs:toucan") ||
                entityId.equals("alexsmobs:guster") ||
                entityId.equals("alexsmobs:laviathan") ||
                entityId.equals("alexsmobs:cosmaw") ||
                entityId.equals("alexsmobs:void_worm") ||
                entityId.equals("alexsmobs:endergrade") ||
                entityId.equals("alexsmobs:warped_mosco") ||
                entityId.equals("alexsmobs:straddler")) &&
                (event.getSource().m_276093_(DamageTypes.f_268468_) ||
                 event.getSource().m_276093_(DamageTypes.f_268631_) ||
                 event.getSource().m_276093_(DamageTypes.f_268546_))) {
                event.setCanceled(true);
                MorphFireVisual.clear(player);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Drops the per-player state for a UUID. The creeper and guardian handlers are each wrapped so
     * one failure does not stop the rest. Then come the local maps and the beam helpers, and
     * finally any grab, which forceDropGrab releases without a toss, sound or message.
     */
    public static void clearPlayer(UUID uuid) {
        // Cross-mod handler'larda izolasyon: biri patlarsa diğerleri temizlensin.
        try { MorphCreeperHandler.clearPlayer(uuid); }
        catch (Throwable t) { try { LOGGER.warn("[Morph] CreeperHandler temizligi basarisiz: {}", t.toString()); } catch (Throwable ignored) {} }
        try { MorphGuardianHandler.clearPlayer(uuid); }
        catch (Throwable t) { try { LOGGER.warn("[Morph] GuardianHandler temizligi basarisiz: {}", t.toString()); } catch (Throwable ignored) {} }

        // Enderman water state goes through its own helper, which also removes the internal-damage
        // marker.
        endermanAngerLevel.remove(uuid);
        clearEndermanWaterState(uuid);
        SculptorGeomancy.clear(uuid);
        sugarBoostCooldown.remove(uuid);
        abilityKeyLatch.remove(uuid);
        TROLL_STONE_STATE.remove(uuid);
        PUFFER_STATE.remove(uuid);
        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        dragonStreamHit.remove(uuid);
        // Işın sürücüsü ve AC ışın kanalı da temizlenir.
        try {
            ModdedMobAbilityHelper.clearBeamDriver(uuid);
            AcBeamChannel.clearFor(uuid);
        } catch (Throwable t) {
            LOGGER.warn("[Morph] AC isin surucusu temizligi basarisiz: {}", t.toString());
        }
        // Tutulan bir hedef varsa bırak.
        forceDropGrab(uuid);
    }


    // ===== Pençe / Dragon util =====

    /** Ice and Fire fire/ice/lightning ejderhası mı? */
    public static boolean isDragonMorphType(EntityType<?> type) {
        // Matches on the path only, so any namespace with one of these three paths counts. A null
        // type gives false.
        if (type == null) return false;
        ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(type);
        String path = k.m_135815_();
        return path.equals("fire_dragon") ||
               path.equals("ice_dragon") ||
               path.equals("lightning_dragon");
    }

    public static boolean canClawGrab(EntityType<?> type) {
        // Delegates to CarryCarriers. The player tick and the grab entry points check this before
        // holding anything.
        return CarryCarriers.canGrab(type);
    }

    /** Oyuncunun mevcut morph'una göre taşıma stili; varsayılan CLAW. */
    private static CarryCarriers.Style carryStyle(Player player) {
        // The single-element array lets the capability lambda write the result. CLAW stays when
        // the capability is absent or no morph is set.
        final CarryCarriers.Style[] s = {CarryCarriers.Style.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .ifPresent(c -> readCarryStyle(s, c));
        return s[0];
    }

    private static boolean isEagleCarrier(Player player) {
        return carryStyle(player) == CarryCarriers.Style.EAGLE;
    }

    /** Oyuncunun mevcut morph'una göre tutuş şekli; varsayılan CLAW. */
    private static CarryCarriers.Grip carryGrip(Player player) {
        // Same pattern as carryStyle, with the CLAW grip as the default.
        final CarryCarriers.Grip[] g = {CarryCarriers.Grip.CLAW};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .ifPresent(c -> readCarryGrip(g, c));
        return g[0];
    }

    private static net.minecraft.sounds.SoundEvent amEagleIdleSound() {
        try {
            // The field is cached only after getField succeeds, so a missing class is looked up
            // again on every call.
            if (AM_EAGLE_IDLE_FIELD == null) {
                Class<?> reg = Class.forName("com.github.alexthe666.alexsmobs.misc.AMSoundRegistry");
                AM_EAGLE_IDLE_FIELD = reg.getField("BALD_EAGLE_IDLE");
            }
            // The field holds a registry object whose get() returns the sound. A null object, a
            // failed call, or a result that is not a SoundEvent gives null, and the caller then
            // uses a vanilla sound.
            Object ro = AM_EAGLE_IDLE_FIELD.get(null);
            if (ro == null) return null;
            java.lang.reflect.Method get = ro.getClass().getMethod("get");
            Object se = get.invoke(ro);
            if (!(se instanceof net.minecraft.sounds.SoundEvent evt)) return null;
            return evt;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Yakala / bırak sesi — kartal taşıyıcıda AM kartal sesi (yoksa vanilla yedek), diğerlerinde vanilla ses. */
    private static void playGrabSound(Player player, boolean grabbed) {
        // Nothing plays when grab sounds are off or the volume is zero or less.
        if (!Config.CARRY_GRAB_SOUNDS.get()) return;
        float vol = Config.CARRY_GRAB_SOUND_VOLUME.get().floatValue();
        if (vol <= 0f) return;
        // Eagle carriers play at a higher pitch on grab (1.05) than on release (0.8); other
        // carriers always use 0.7.
        if (isEagleCarrier(player)) {
            net.minecraft.sounds.SoundEvent eagle = amEagleIdleSound();
            net.minecraft.sounds.SoundEvent snd = eagle != null
                ? eagle : net.minecraft.sounds.SoundEvents.f_12188_;
            player.m_5496_(snd, vol, grabbed ? 1.05f : 0.8f);
        } else {
            player.m_5496_(net.minecraft.sounds.SoundEvents.f_12316_, vol,
                0.7f);
        }
    }

    /** Morph'tan çıkışta oyuncunun etrafında parçacık + iki ses. */
    private static void playMorphExitFx(Player player, EntityType<?> formType) {
        // Casts the level to ServerLevel without a check, so this must only be called on the
        // server.
        net.minecraft.server.level.ServerLevel slevel =
            (net.minecraft.server.level.ServerLevel) player.m_9236_();
        double px = player.m_20185_();
        double py = player.m_20186_() + 1.0;
        double pz = player.m_20189_();
        // Spawns 20 particles, each up to 0.4 off horizontally and 0 to 0.8 above a point one
        // block over the feet.
        for (int i = 0; i < 20; i++) {
            double ox = (slevel.f_46441_.m_188500_() - 0.5) * 0.8;
            double oy = slevel.f_46441_.m_188500_() * 0.8;
            double oz = (slevel.f_46441_.m_188500_() - 0.5) * 0.8;
            slevel.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                px + ox, py + oy, pz + oz, 1, 0.1, 0.1, 0.1, 0.05);
        }
        player.m_5496_(net.minecraft.sounds.SoundEvents.f_12316_, 0.8f, 1.2f);
        player.m_5496_(net.minecraft.sounds.SoundEvents.f_12404_, 0.6f, 1.4f);
    }

    /** Tutulamaz hedef: oyuncular, MorphGrabPolicy'nin reddettikleri, Ender Dragon,
     *  Wither, IaF ejderhaları, myrmex kraliçesi ve AM void worm. */
    private static boolean isUngrabbable(net.minecraft.world.entity.LivingEntity target) {
        // The checks run from cheapest to most expensive: players first, then MorphGrabPolicy by
        // villager flag, namespace and class name, then two boss classes and three class-name
        // matches.
        if (target instanceof Player) return true;
        ResourceLocation typeKey = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        String className = target.getClass().getName();
        if (MorphGrabPolicy.isUngrabbable(
            target instanceof AbstractVillager,
            typeKey != null ? typeKey.m_135827_() : null,
            className)) {
            return true;
        }
        if (target instanceof EnderDragon || target instanceof WitherBoss) return true;
        // contains matches any class whose name includes that text, while the other two names must
        // match exactly.
        return className.contains("EntityDragonBase") ||
               className.equals("com.github.alexthe666.iceandfire.entity.EntityMyrmexQueen") ||
               className.equals("com.github.alexthe666.alexsmobs.entity.EntityVoidWorm");
    }

    // ===== Dragon auto-stream tick =====

    /** Otomatik ejderha nefes akışını ilerletir; yaşa göre süre dolunca bitirir. */
    private static void tickDragonStream(Player player, EntityType<?> entityType) {
        UUID uuid = player.m_20148_();
        // Only a stream started through startDragonStreamAuto advances. The first call sees 0 and
        // plays the start sound, and the counter reads 1 afterwards.
        if (!dragonStreamAuto.getOrDefault(uuid, false)) return;

        int ticks = dragonStreamTicks.getOrDefault(uuid, 0);
        if (ticks == 0) {
            // İlk tickte başlangıç sesi
            player.m_5496_(net.minecraft.sounds.SoundEvents.f_11874_, 0.9f, 0.55f);
        }
        ticks++;
        dragonStreamTicks.put(uuid, ticks);

        // Yaşa göre pulse aralığı.
        float[] ageFac = {0.0f};
        // The age factor stays 0 when there is no variant. The pulse interval, the speed bonus and
        // the stream length all come from it.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
            readDragonAgeFactor(ageFac, cap));
        int pulseEvery = MorphAbilityRouting.dragonPulseInterval(ageFac[0]);
        // Breath pulses fire when the counter is a multiple of the interval; for example, an
        // interval of 4 pulses on ticks 4, 8 and 12.
        if (ticks % pulseEvery == 0) {
            ModdedMobAbilityHelper.dragonBreathStream(player, entityType);
        }
        // Akış bir hedefe ulaştıysa işaretle.
        if (breathTargetVisible(player)) {
            // Reaching a target on any single tick is enough to mark the whole stream as a hit.
            dragonStreamHit.put(uuid, true);
        }
        // Akış sırasında yaşa göre hız bonusu.
        applyDragonStreamSpeed(player, ageFac[0]);

        // Yaşa göre süre.
        int maxTicks = MorphAbilityRouting.dragonStreamTicks(ageFac[0]);
        // At the age-based length the state is cleared and finishDragonStream removes the speed
        // bonus. For streams of 6 ticks or more it also sets the cooldown when something was hit
        // and plays the end roar.
        if (ticks >= maxTicks) {
            dragonStreamTicks.remove(uuid);
            dragonStreamAuto.remove(uuid);
            finishDragonStream(player, ticks);
        }
    }

    /** Hız bonusunu yeniler: eski modifier kaldırılır, yaş yeterliyse yenisi eklenir. */
    private static void applyDragonStreamSpeed(Player player, float ageFactor) {
        // The old modifier is removed before a new one is added, because the attribute instance
        // rejects a second modifier with the same UUID. This runs on every stream tick, so the
        // bonus follows the current age.
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance spd =
                player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (spd == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier old =
                spd.m_22111_(DRAGON_STREAM_SPEED_UUID);
            if (old != null) spd.m_22130_(old);
            if (ageFactor > 0.05f) {
                // Yaşa göre %8 ile %40 arası.
                double pct = 0.08 + ageFactor * 0.32;
                // pct = 0.08 + age × 0.32, applied as MULTIPLY_TOTAL. Age 0.5 gives 0.24, a 24%
                // speed increase, and age 1.0 gives 40%. At age 0.05 or less no modifier is added.
                spd.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    DRAGON_STREAM_SPEED_UUID, "dragon_stream_speed", pct,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        } catch (Throwable ignored) {}
    }

    private static void removeDragonStreamSpeed(Player player) {
        // Runs when a stream ends and on every server tick that a non-dragon morph is active, so
        // the bonus does not outlast either the stream or the morph.
        try {
            net.minecraft.world.entity.ai.attributes.AttributeInstance spd =
                player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
            if (spd == null) return;
            net.minecraft.world.entity.ai.attributes.AttributeModifier old =
                spd.m_22111_(DRAGON_STREAM_SPEED_UUID);
            if (old != null) spd.m_22130_(old);
        } catch (Throwable ignored) {}
    }

    /**
     * IaF ejderha roarı — yaş-spesifik ses (_CHILD/_TEEN/_ADULT_ROAR) yansımayla.
     * Fire/Ice/Lightning eşleşmesi.
     */
    private static net.minecraft.sounds.SoundEvent iafDragonRoar(EntityType<?> type, float ageFactor) {
        // Only isIceAndFireDragon types with one of the three paths get a prefix; any other type
        // returns null.
        try {
            String prefix = null;
            if (MorphVariant.isIceAndFireDragon(type)) {
                ResourceLocation k = ForgeRegistries.ENTITY_TYPES.getKey(type);
                prefix = switch (k.m_135815_()) {
                    case "fire_dragon" -> "FIREDRAGON";
                    case "ice_dragon" -> "ICEDRAGON";
                    case "lightning_dragon" -> "LIGHTNINGDRAGON";
                    default -> null;
                };
            }
            if (prefix == null) return null;
            // An age below 0.5 is CHILD, below 0.8 TEEN, otherwise ADULT. For example, a fire
            // dragon at 0.6 reads the FIREDRAGON_TEEN_ROAR field.
            String age = ageFactor < 0.5 ? "CHILD" : ageFactor < 0.8 ? "TEEN" : "ADULT";
            String fieldName = prefix + "_" + age + "_ROAR";
            Class<?> reg = Class.forName("com.github.alexthe666.iceandfire.misc.IafSoundRegistry");
            java.lang.reflect.Field f = reg.getField(fieldName);
            Object se = f.get(null);
            if (!(se instanceof net.minecraft.sounds.SoundEvent evt)) return null;
            return evt;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Ejderha kükremesi; IaF sesi yoksa vanilla yedek ses çalınır. */
    private static void playDragonRoar(Player player, boolean pressed) {
        // The capability supplies both the morph type and its age. A missing morph or a reflected
        // sound that cannot be found falls back to a vanilla sound.
        if (!Config.CARRY_ROAR_SOUNDS.get()) return;
        final EntityType<?>[] morphType = {null};
        final float[] age = {0.0f};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
            readDragonMorphAndAge(morphType, age, cap));
        net.minecraft.sounds.SoundEvent roar =
            morphType[0] != null ? iafDragonRoar(morphType[0], age[0]) : null;
        net.minecraft.sounds.SoundEvent snd = roar != null
            ? roar : net.minecraft.sounds.SoundEvents.f_11894_;
        // A start roar plays at volume 1.2 and pitch 1.0; an end roar plays at 0.9 and 0.85.
        player.m_5496_(snd, pressed ? 1.2f : 0.9f, pressed ? 1.0f : 0.85f);
    }

    /**
     * Frostmaw buz nefesini başlatır; bekleme süresinde veya zaten aktifken
     * oyuncuya mesaj gösterir. Returns whether the breath started.
     */
    private static boolean startFrostmawBreath(Player player) {
        UUID uuid = player.m_20148_();
        // An active cooldown or a breath that is already running refuses the start with a message
        // and returns false, so executeAbility shows no start message.
        if (MorphManager.isAbilityOnCooldown(uuid, FROST_BREATH_CD)) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.cooldown"), true);
            return false;
        }
        if (frostBreathTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.active"), true);
            return false;
        }
        // Süreç tickFrostmawBreath'ta ilerler.
        frostBreathTicks.put(uuid, 0);
        frostBreathSpawned.put(uuid, Boolean.TRUE);
        // The gate opened here is closed again when tickFrostmawBreath ends the breath.
        MorphFrostAbilityGate.open(player);
        ModdedMobAbilityHelper.frostmawIceBreath(player);
        // Cooldown süreç bittikten sonra tickFrostmawBreath'ta başlatılır.
        return true;
    }

    /**
     * Aktif frostmaw nefesini 100 tick boyunca ilerletir; süre dolunca veya
     * morph değişince durdurur ve cooldown başlatır.
     */
    private static void tickFrostmawBreath(Player player, EntityType<?> entityType) {
        UUID uuid = player.m_20148_();
        Integer t = frostBreathTicks.get(uuid);
        // No entry means no active breath. This check runs on every server tick for every morph.
        if (t == null) return;
        // Compares the path only, so a frostmaw path in any namespace keeps the breath going.
        boolean isFrostmaw = entityType != null &&
            "frostmaw".equals(ForgeRegistries.ENTITY_TYPES.getKey(entityType).m_135815_());

        // The counter starts at 0, so the first tick after the start is tick 1.
        int ticks = t + 1;

        if (isFrostmaw) {
            MowzieAbilityBridge.tickCapability(player);

            // Her 10 tickte efekt entity'si yoksa veya kaldırıldıysa yeniden oluştur.
            if (ticks % 10 == 0) {
                Entity alive = frostBreathEntity.get(uuid);
                if (alive == null || alive.m_213877_()) {
                    Entity spawned = MowzieAbilityBridge.spawnEffectEntity(
                        player,
                        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityIceBreath",
                        player.m_20299_(1f).m_82549_(player.m_20154_().m_82490_(1.0)),
                        false, 0.0);
                    if (spawned != null) frostBreathEntity.put(uuid, spawned);
                }
            }

            // Her 10 tickte bir nefes pulse'u.
            if (ticks % 10 == 0 && ticks < 100) {
                // Pulses fire on ticks 10 through 90, and tick 100 ends the breath without a
                // pulse, so a full breath pulses nine times.
                ModdedMobAbilityHelper.frostmawIceBreathPulse(player, false);
            }

            // Her tickte nefes izi.
            ModdedMobAbilityHelper.frostmawBreathTrail(player);
        }

        // Süre dolunca veya morph başka forma geçtiğinde durdur.
        if (!isFrostmaw || ticks >= 100) {
            // Switching to any other morph ends the breath early, with the same cleanup and the
            // same 6-second cooldown.
            frostBreathTicks.remove(uuid);
            frostBreathSpawned.remove(uuid);
            frostBreathEntity.remove(uuid);
            MorphFrostAbilityGate.close(player);
            MowzieAbilityBridge.deactivate(player, "ICE_BREATH_ABILITY");
            MorphManager.setAbilityCooldown(uuid, FROST_BREATH_CD, 6);
        } else {
            frostBreathTicks.put(uuid, ticks);
        }
    }

    // Nefes akisini otomatik baslat
    private static void startDragonStreamAuto(Player player) {
        // Starts an automatic stream, which tickDragonStream then advances on each server tick.
        // This method only sets the flags and plays the start roar and message.
        UUID uuid = player.m_20148_();

        // Bekleme suresindeyse yalnizca bir kez uyar
        if (MorphManager.isAbilityOnCooldown(uuid, DRAGON_STREAM_CD)) {
            if (!dragonStreamWarned.getOrDefault(uuid, false)) {
                dragonStreamWarned.put(uuid, true);
                player.m_5661_(Component.m_237115_("morph.ability.dragon.cooldown"), true);
            }
            return;
        }
        // While a stream is already counting, every press shows the active message.
        if (dragonStreamTicks.containsKey(uuid)) {
            player.m_5661_(Component.m_237115_("morph.ability.dragon.active"), true);
            return; // Akis zaten aktif
        }

        // Starting clears the warning and hit flags, so the end message and cooldown reflect only
        // this stream.
        dragonStreamAuto.put(uuid, true);
        dragonStreamTicks.put(uuid, 0);
        dragonStreamWarned.remove(uuid);
        dragonStreamHit.remove(uuid);
        playDragonRoar(player, true);
        player.m_5661_(Component.m_237110_(dragonStreamStartKey(player), dragonStreamSeconds(player)), true);
    }

    /**
     * Returns true when any living, non-spectating entity within 26 blocks of the player's box has
     * its eye point inside the breath cone, measured from the player's eye along the look vector.
     */
    private static boolean breathTargetVisible(Player player) {
        try {
            Vec3 look = player.m_20154_();
            Vec3 eye = player.m_20299_(1.0F);
            double range = 26.0;
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(range), t -> t != player && t.m_6084_() && !t.m_5833_())) {
                Vec3 d = e.m_146892_().m_82546_(eye);
                if (MorphAbilityRouting.inBreathCone(look.f_82479_, look.f_82480_, look.f_82481_,
                        d.f_82479_, d.f_82480_, d.f_82481_, range)) return true;
            }
        } catch (Throwable ignored) { swallowDiag("nefes-koni", "?", ignored); }
        return false;
    }

    /** Ejderhanin yasina gore nefes akisinin suresi (saniye, metin olarak). */
    private static String dragonStreamSeconds(Player player) {
        // Age falls back to 1.0 when no positive factor is available; for example, 160 ticks is
        // formatted as "8".
        float age = 1.0F;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentVariant() != null) {
                float f = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                if (f > 0F) age = f;
            }
        } catch (Throwable ignored) {}
        double secs = MorphAbilityRouting.dragonStreamTicks(age) / 20.0;
        return String.format(Locale.ROOT, "%.0f", secs);
    }

    /**
     * Elemente ozel baslangic mesaji anahtari (ates/buz/yildirim); ceviri yoksa taban anahtar.
     */
    private static String dragonStreamStartKey(Player player) {
        String base = "morph.ability.dragon.stream_start";
        try {
            var type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .resolve().map(IMorphCapability::getCurrentMorph).orElse(null);
            if (type == null) return base;
            String path = ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_();
            String element = switch (path) {
                case "fire_dragon" -> "fire";
                case "ice_dragon" -> "ice";
                case "lightning_dragon" -> "lightning";
                default -> null;
            };
            if (element == null) return base;
            String elem = base + "." + element;
            // The element key is used only when the current language has a translation for it.
            return Language.m_128107_().m_6722_(elem) ? elem : base;
        } catch (Throwable ignored) {
            swallowDiag("kanal-sure", "?", ignored);
            return base;
        }
    }

    private static void finishDragonStream(Player player, int ticks) {
        UUID uuid = player.m_20148_();

        // The speed bonus is removed first, on every ending, whatever the stream length.
        removeDragonStreamSpeed(player);

        dragonStreamTicks.remove(uuid);
        dragonStreamWarned.remove(uuid);
        dragonStreamAuto.remove(uuid);
        // A stream shorter than 6 ticks ends silently, with no cooldown or message, and its hit
        // flag stays until the next start clears it.
        if (ticks >= 6) {
            boolean hit = Boolean.TRUE.equals(dragonStreamHit.remove(uuid));
            // Bekleme suresi yalnizca bir hedef vurulduysa uygulanir
            if (hit) {
                MorphManager.setAbilityCooldown(uuid, DRAGON_STREAM_CD, 15);
            }
            playDragonRoar(player, false);
            player.m_5661_(Component.m_237115_(
                    hit ? "morph.ability.dragon.stream_end" : "morph.ability.dragon.stream_end_no_target"), true);
        }
    }

    /** Varlik herhangi bir oyuncu tarafindan tutuluyor mu? */
    private static boolean isEntityGrabbed(Entity target) {
        // Linear scan over every carrier's list using List.contains, so the cost grows with the
        // number of carriers and held entities.
        for (java.util.List<Entity> list : dragonGrabbed.values()) {
            if (list.contains(target)) return true;
        }
        return false;
    }

    /**
     * Oyuncunun ayni anda kac varlik tutabilecegi; tek hedef ayari aciksa en fazla 1.
     */
    private static int grabCapacity(Player player) {
        // Capacity comes from the morph's carry bonus. The single-target config, which is on by
        // default, caps it at 1.
        int[] n = {1};
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap ->
            n[0] = MorphCarryRules.carryCapacity(MorphManager.getCarryBonus(cap.getCurrentMorph())));
        if (boolConf(Config.CARRY_SINGLE_TARGET, true)) n[0] = Math.min(n[0], 1);
        return n[0];
    }

    private static boolean boolConf(ForgeConfigSpec.BooleanValue v, boolean def) {
        // A null or unreadable value falls back to the default, and the failure is logged through
        // swallowDiag.
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { swallowDiag("tasima-kapasite", "?", ignored); return def; }
    }

    /** Tasinan varlik basina yavaslama carpani (1.0 = normal), alt siniri ayardan gelir. */
    public static float carrySlowFactor(UUID playerId) {
        // Factor = max(min(1, floor), 1 − per × count). With the defaults, 3 carried entities give
        // 1 − 0.36 = 0.64; 5 give 0.40, which the 0.50 floor raises to 0.50; none give 1.
        java.util.List<Entity> l = dragonGrabbed.get(playerId);
        if (l == null || l.isEmpty()) return 1f;
        double per = doubleConf(Config.CARRY_SLOW_PER_ENTITY, 0.12);
        double floor = doubleConf(Config.CARRY_SLOW_FLOOR, 0.50);
        return (float) Math.max(Math.min(1.0, floor), 1.0 - per * l.size());
    }

    private static double doubleConf(ForgeConfigSpec.DoubleValue v, double def) {
        // Same fallback as boolConf, for double values.
        try { return v == null ? def : v.get(); } catch (Throwable ignored) { swallowDiag("tasima-kapasite", "?", ignored); return def; }
    }

    /** Tasiyicinin boyutlari [w,h]: once morph olculeri, yoksa oyuncunun kendi kutusu. */
    public static float[] carrierSize(Player player) {
        // Morph width and height come from the persistent tags. A missing or non-positive value
        // uses the player's current box, and the result is at least 0.2 wide and 0.4 tall.
        float w = 0F, h = 0F;
        try {
            w = player.getPersistentData().m_128457_("morph_width");
            h = player.getPersistentData().m_128457_("morph_height");
        } catch (Throwable ignored) { swallowDiag("tasiyici-olcu", "?", ignored); }
        if (w <= 0F) w = player.m_20205_();
        if (h <= 0F) h = player.m_20206_();
        return new float[]{Math.max(0.2F, w), Math.max(0.4F, h)};
    }

    /**
     * Boyut kapisi: hedefin skoru tasiyicinin skoruna gore izin verilen orani asiyorsa reddeder.
     * Ejderha morph'larinda oran yasa gore ayarlanir.
     */
    public static boolean canCarrySize(Player player, Entity target) {
        // MorphAbilityRouting adjusts the configured ratio (default 1.5) for dragon morphs by
        // their age. Carrier and target are then reduced to size scores and compared against that
        // ratio.
        double ratio = doubleConf(Config.CARRY_MAX_SIZE_RATIO, 1.5);
        boolean dragon = false;
        float age = 0f;
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap != null && cap.getCurrentMorph() != null) {
                var mt = cap.getCurrentMorph();
                dragon = isDragonMorphType(mt);
                if (dragon && cap.getCurrentVariant() != null) {
                    age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
                }
            }
        } catch (Throwable ignored) { swallowDiag("binek-kapisi", "?", ignored); }
        ratio = MorphAbilityRouting.carrySizeRatio(dragon, age, ratio);
        float[] c = carrierSize(player);
        double carrier = MorphAbilityRouting.carrySizeScore(c[0], c[1]);
        double tgt = MorphAbilityRouting.carrySizeScore(target.m_20205_(), target.m_20206_());
        return MorphAbilityRouting.canCarryBySize(carrier, tgt, ratio);
    }

    /**
     * Kavrama menzili: tasinan her varlikla kisalir (en az min ile taban arasi),
     * ayar aciksa tasiyici boyutuna gore olceklenir.
     */
    public static double grabRange(Player player) {
        // r = max(min(base, min), base − per × held). With the defaults and one held entity this
        // is max(1.5, 3.5 − 0.7) = 2.8. Size scaling then multiplies by max(width, height) / 1.8,
        // clamped to 0.6..2.0; a 3.6-tall carrier gets 2.0 and 5.6 blocks.
        double base = doubleConf(Config.CARRY_GRAB_MAX_DISTANCE, 3.5);
        double per = doubleConf(Config.CARRY_GRAB_RANGE_PER_ENTITY, 0.7);
        double min = doubleConf(Config.CARRY_GRAB_RANGE_MIN, 1.5);
        int inArms = 0;
        java.util.List<Entity> l = dragonGrabbed.get(player.m_20148_());
        if (l != null) inArms = l.size();
        double r = Math.max(Math.min(base, min), base - per * inArms);
        if (boolConf(Config.CARRY_GRAB_SIZE_SCALE, true)) {
            float[] c = carrierSize(player);
            double scale = Math.max(c[0], c[1]) / 1.8; // referans boy; buyuk -> uzun, kucuk -> kisa
            scale = Math.max(0.6, Math.min(2.0, scale));
            r *= scale;
        }
        return r;
    }

    // Sahibine bagli MCA koylusunun envanterini egilip bos elle acar
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBoundVillagerInventory(PlayerInteractEvent.EntityInteract event) {
        // Highest priority, so it runs before the grab and mount handlers; once it cancels, they
        // return early on the cancelled event.
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        if (player == null || player.m_5833_()) return;

        // Yalnizca egilirken
        if (!player.m_6144_()) return;

        // Iki el de bos olmali
        if (!player.m_21205_().m_41619_() || !player.m_21206_().m_41619_()) return;

        Entity target = event.getTarget();
        if (target == null || !McaSupport.isMcaVillager(target)) return;

        // Only a villager bound to this player opens its inventory; any other click continues to
        // the normal handlers.
        if (!McaSupport.isBoundToOwner(target, player)) {
            return;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // The event is cancelled only when the target can supply a menu, so a bound villager
            // without one still reaches the later handlers.
            if (target instanceof MenuProvider provider) {
                event.setCanceled(true);
                serverPlayer.m_5893_(provider);
            }
        }
    }

    // Bos elle varlik kavrama
    @SubscribeEvent
    public static void onGrabEntity(PlayerInteractEvent.EntityInteract event) {
        // Server only, and spectators are skipped. The capability decides whether the morph can
        // grab at all.
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        Player player = event.getEntity();
        if (player.m_5833_()) return;

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
            if (!canClawGrab(cap.getCurrentMorph())) return;

            // Ana el bos olmali; the off hand's pass of the same click would release the grab at once
            if (event.getHand() != InteractionHand.MAIN_HAND || !player.m_21205_().m_41619_()) return;

            Entity target = event.getTarget();

            // Evcil varliklar yalnizca sahibi tarafindan ve otururken tasinabilir
            if (target instanceof OwnableEntity) {
                // An ownable target needs both this player as owner and the sitting state. An
                // ownable that is not a TamableAnimal is never sitting here, so it is never
                // grabbed.
                boolean isOwner = isOwnedByPlayer(target, player);
                boolean isSitting = false;
                if (target instanceof TamableAnimal tamable) {
                    isSitting = tamable.m_21825_();
                }
                if (!isOwner || !isSitting) return;
            }

            if (target instanceof LivingEntity living) {
                if (living.getPersistentData().m_128471_("BoundVillagerMorph")) {
                    return; // onBoundVillagerInventory ele alir
                }
                // The event is cancelled only when grabTarget grabbed or released something, so a
                // refused grab leaves the normal interaction running.
                if (grabTarget(player, living)) {
                    event.setCanceled(true);
                }
            }
        });
    }

    private static boolean isOwnedByPlayer(Entity target, Player player) {
        // True only when the owner UUID is set and equals the player's.
        if (target == null || player == null) return false;
        if (target instanceof OwnableEntity ownable) {
            UUID owner = ownable.m_21805_();
            return owner != null && owner.equals(player.m_20148_());
        }
        return false;
    }

    // Binilebilir varliga bos elle veya uygun esya ile binme
    @SubscribeEvent
    public static void onMountEntity(PlayerInteractEvent.EntityInteract event) {
        // Server only and gated by the config; each early return below leaves the click to the
        // other handlers.
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (!mountRideableEnabled()) return;
        Player player = event.getEntity();
        if (player == null || !player.m_6084_() || player.m_5833_()) return;
        if (player.m_20159_()) return;                          // zaten biniyor
        Entity target = event.getTarget();
        if (target == null || target == player) return;
        if (McaSupport.isMcaVillager(target)) return;           // MCA koylusune binilmez
        java.util.List<Entity> g = dragonGrabbed.get(player.m_20148_());
        if (g != null && g.contains(target)) return;            // tutulan varliga binilmez
        EntityType<?> morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .resolve().map(IMorphCapability::getCurrentMorph).orElse(null);
        // An empty hand on a grab-capable morph is kept for grabbing, so such a player can only
        // mount while holding an item.
        if (player.m_21205_().m_41619_() && canClawGrab(morphType)) return; // bos el kavramaya kalir
        if (!isMountableTarget(target)) return;

        // Sneaking never mounts.
        if (player.m_6144_()) return;                           // egilirken binilmez

        // Korunan bir esya elindeyse binme
        ResourceLocation heldKey = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
        // Items that MorphMountPolicy marks as protected prevent mounting, so their own use goes
        // ahead.
        if (MorphMountPolicy.protectedItem(heldKey == null ? null : heldKey.toString())) return;

        // Hayvanin yemi eldeyse normal etkilesim calissin
        if (target instanceof Animal a
                && !player.m_21205_().m_41619_() && a.m_6898_(player.m_21205_())) return;

        // A mount that fails leaves the event uncancelled.
        if (!player.m_20329_(target)) return;

        event.setCanceled(true);
        player.m_5661_(Component.m_237110_("morph.mount.riding", target.m_7755_()), true);
    }

    /** Binek ozelligi acik mi (Config.MOUNT_RIDEABLE). */
    private static boolean mountRideableEnabled() {
        // An unreadable config leaves mounting enabled.
        try { return Config.MOUNT_RIDEABLE.get(); } catch (Throwable ignored) { swallowDiag("binek-kapisi", "?", ignored); return true; } // okunamazsa acik
    }

    /**
     * Hedefe binilebilir mi? Karar MorphMountPolicy'ye ve ek binek listesine birakilir.
     */
    private static boolean isMountableTarget(Entity target) {
        // Only living entities with a registry id can be mounted. Hostility comes from the Enemy
        // interface, and the config's extra ids are passed to the policy.
        if (!(target instanceof LivingEntity)) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
        if (id == null) return false;
        boolean hostile = target instanceof Enemy;
        return MorphMountPolicy.isMountable(id.toString(), true, hostile, mountExtraRideable());
    }

    /** Ayardaki ek binilebilir varlik kimlikleri (kirpilmis, kucuk harf); hata olursa bos. */
    private static Collection<String> mountExtraRideable() {
        // Entries are trimmed and lower-cased with Locale.ROOT, so " Minecraft:Pig " matches
        // minecraft:pig. Null and blank entries are skipped, and an unreadable config gives an
        // empty list.
        try {
            java.util.List<? extends String> raw = Config.MOUNT_EXTRA_RIDEABLE.get();
            java.util.List<String> out = new ArrayList<>();
            for (String s : raw) {
                if (s == null) continue;
                String t = s.trim().toLowerCase(Locale.ROOT);
                if (!t.isEmpty()) out.add(t);
            }
            return out;
        } catch (Throwable ignored) { swallowDiag("kavrama-ani", "?", ignored); return java.util.List.of(); }
    }

    /**
     * Canliyi kavrar; zaten tutuluyorsa birakir. Yalnizca sunucu tarafinda calisir.
     */
    private static boolean grabTarget(Player player, LivingEntity livingTarget) {
        // Returns true when a grab or a release took place and false for any refusal. Every
        // refusal except null input shows a message.
        if (player == null || livingTarget == null) return false;

        if (player.m_9236_().f_46443_) return false; // yalnizca sunucu

        Entity target = livingTarget;

        if (isUngrabbable(livingTarget)) {
            player.m_5661_(Component.m_237115_("morph.grab.cant"), true);
            return false;
        }

        // A target already held by anyone is passed to releaseOneGrab and counts as handled, so a
        // second click on a held entity lets it go.
        if (isEntityGrabbed(target)) {
            releaseOneGrab(player, target);
            return true;
        }

        double range = grabRange(player);
        // Distance is measured between feet positions, so part of a tall target's body can be
        // closer than this value.
        if (player.m_20182_().m_82554_(target.m_20182_()) > range) {
            player.m_5661_(Component.m_237110_("morph.grab.too_far",
                    String.format(Locale.ROOT, "%.1f", range)), true);
            return false;
        }

        // Boyut kapisi: reddedilme nedeni kayda yazilir
        if (!canCarrySize(player, target)) {
            // The refusal is logged with both sizes before the player sees the message.
            float[] car = carrierSize(player);
            LOGGER.info("[MorphGrab] '{}' reddedildi: kendinden buyuk (hedef {}x{} > tasiyici {}x{})",
                    target.m_7755_().getString(),
                    String.format(Locale.ROOT, "%.2f", target.m_20205_()),
                    String.format(Locale.ROOT, "%.2f", target.m_20206_()),
                    String.format(Locale.ROOT, "%.2f", car[0]),
                    String.format(Locale.ROOT, "%.2f", car[1]));
            player.m_5661_(Component.m_237115_("morph.grab.too_big"), true);
            return false;
        }

        // Kapasite: ayni anda kac varlik tutulabilir
        java.util.List<Entity> heldList = dragonGrabbed.computeIfAbsent(player.m_20148_(), k -> new ArrayList<>());
        // The list is created before this check, so a refused first grab leaves an empty list
        // behind; tickDragonGrab and hasLiveGrab remove empty lists later.
        if (heldList.size() >= grabCapacity(player)) {
            player.m_5661_(Component.m_237115_("morph.grab.full"), true);
            return false;
        }

        heldList.add(target);
        target.m_20242_(true); // tutulurken yercekimi kapali
        // Motion is zeroed so the entity does not drift before the first carry tick places it.
        target.m_20334_(0.0, 0.0, 0.0);

        // The grace window starts now, so release requests during the next few ticks are ignored.
        grabGraceUntil.put(player.m_20148_(), player.f_19797_ + grabGraceTicks());
        grabStartTick.put(player.m_20148_(), player.f_19797_);

        // Animation, sound and message come last, once the entity is already in the list.
        sendGrabAnim(player, true);
        playGrabSound(player, true);
        player.m_5661_(grabMessage(player, target), true);
        return true;
    }

    /** Kavrama mesaji (hedef adiyla). */
    private static Component grabMessage(Player player, Entity target) {
        // The suffix comes from the grip name of the chosen hold anchor. When the suffix is empty,
        // the base key is used.
        String name = target.m_7755_().getString();
        String suffix = MorphAbilityRouting.grabMessageSuffix(holdGripName(player, target));
        String key = "morph.grab.grabbed" + suffix;
        // Ekli anahtarin cevirisi yoksa taban anahtara don
        try {
            if (!suffix.isEmpty() && !Language.m_128107_().m_6722_(key)) {
                key = "morph.grab.grabbed";
            }
        } catch (Throwable ignored) { swallowDiag("kavrama-menzil", "?", ignored); }
        return Component.m_237110_(key, name);
    }

    /** Secilen tutma noktasinin kavrama adi (or. CLAW/TALON) veya null (secilemezse/hata). */
    private static String holdGripName(Player player, Entity target) {
        // Any missing piece, or any failure, returns null.
        try {
            if (player == null || target == null) return null;
            var morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .resolve().map(IMorphCapability::getCurrentMorph).orElse(null);
            if (morphType == null) return null;
            MorphHoldAnchors.Kind kind = anchorKind(player, morphType);
            float dragonScale = kind == MorphHoldAnchors.Kind.DRAGON ? dragonRenderSize(player) : 0f;
            java.util.List<MorphHoldAnchors.Anchor> anchors = MorphHoldAnchors.anchors(kind,
                    player.m_20205_(), player.m_20206_(), dragonScale,
                    target.m_20205_(), target.m_20206_(), !player.m_20096_(), 0.0, mouthFlightStretch());
            // Dragon morphs use their own anchor choice; other kinds choose by prey size and the
            // kind's preferred tier.
            MorphHoldAnchors.Anchor a = kind == MorphHoldAnchors.Kind.DRAGON
                    ? MorphHoldAnchors.chooseDragonHold(anchors)
                    : MorphHoldAnchors.chooseHold(anchors, MorphHoldAnchors.preySize(target.m_20205_(), target.m_20206_()),
                            MorphHoldAnchors.preferredTier(kind));
            if (a == null) return null;
            String grip = a.part().gripName();
            // Pence tutusu, tasiyicinin kavrama tipi TALON ise TALON olarak adlandirilir
            if ("CLAW".equals(grip) && CarryCarriers.grip(morphType) == CarryCarriers.Grip.TALON) {
                grip = "TALON";
            }
            return grip;
        } catch (Throwable ignored) { swallowDiag("kavrama-menzil", "?", ignored); return null; }
    }

    public static boolean grabFromCrosshair(Player player) {
        // Needs the server side, an empty main hand, a player who is not spectating and a morph
        // that can grab.
        if (player == null || player.m_9236_().f_46443_) {
            return false;
        }
        if (player.m_5833_() || !player.m_21205_().m_41619_()) {
            return false;
        }
        EntityType<?> morphType = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .resolve().map(IMorphCapability::getCurrentMorph).orElse(null);
        if (morphType == null || !canClawGrab(morphType)) {
            return false;
        }
        double range = grabRange(player);
        // With less than 0.30 blocks of reach nothing is tried.
        if (range <= 0.30) {
            return false;
        }

        try {
            Vec3 eye = player.m_20299_(1.0F);
            Vec3 look = player.m_20252_(1.0F);
            double reach = range;
            boolean aimingAtUsableBlock = false;
            // The block pick uses the full range and ignores fluids.
            HitResult blockHit =
                    player.m_19907_(range, 1.0F, false);
            if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 pickEye = MorphEyePoint.bodyEye(player, 1.0F);
                double blockDist = pickEye.m_82554_(blockHit.m_82450_());
                // A block in the way shortens the reach to 0.25 short of it, measured from the
                // body eye point; for example, a block 2.0 away gives 1.75.
                reach = Math.min(reach, blockDist - 0.25);
                try {
                    player.m_21133_(ForgeMod.BLOCK_REACH.get());
                } catch (Throwable ignored) {
                    swallowDiag("kavrama-menzil", "?", ignored);
                }
                double useReach = 0.0;
                if (MorphBlockUsePolicy.isWithinUseReach(blockDist, useReach)) {
                    aimingAtUsableBlock = true;
                }
            }
            // A block closer than 0.55 leaves less than 0.30 of reach and ends the attempt.
            if (reach <= 0.30) return false;
            Vec3 end = eye.m_82549_(look.m_82490_(reach));
            AABB box = player.m_20191_()
                    .m_82369_(look.m_82490_(reach))
                    .m_82400_(1.0D);
            // The entity pick sweeps the player's box along the look vector, grows it by 1, and
            // accepts pickable living entities other than the player within the reach squared.
            EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end, box,
                    e -> e instanceof LivingEntity && e != player && e.m_6087_(),
                    reach * reach);
            if (hit != null && hit.m_82443_() instanceof LivingEntity rayHit) {
                return grabTarget(player, rayHit);
            }

            // When the ray hits no entity, a block in the way also prevents the anchor fallback,
            // so that fallback runs only with a clear view.
            if (aimingAtUsableBlock || blockHit.m_6662_() == HitResult.Type.BLOCK) {
                return false;
            }

            // Fallback: the grabbable entity nearest to one of the morph's hold anchors.
            LivingEntity anchored = nearestGrabbableByAnchor(player, morphType, reach);
            if (anchored == null) return false;
            return grabTarget(player, anchored);
        } catch (Throwable ignored) {
            swallowDiag("kavrama-menzil", "?", ignored);
            return false;
        }
    }

    private static LivingEntity nearestGrabbableByAnchor(Player player, EntityType<?> morphType,
                                                         double range) {
        // For each visible candidate within range + 1, MorphHoldAnchors gives the shortest
        // distance from any anchor to the candidate's centre. NaN means out of reach, and the
        // smallest distance wins.
        if (player == null || morphType == null || !CarryCarriers.canGrab(morphType)) return null;
        try {

            MorphHoldAnchors.Kind kind = anchorKind(player, morphType);

            float renderSize = (kind == MorphHoldAnchors.Kind.DRAGON)
                    ? dragonRenderSize(player) : 0.0F;
            Vec3 base = player.m_20182_();

            Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
            // Looking straight up or down leaves no horizontal direction, so +Z is used.
            if (lookH.m_82556_() < 1.0e-4) lookH = new Vec3(0.0, 0.0, 1.0);
            lookH = lookH.m_82541_();
            // (−z, 0, x) is perpendicular to the look in the horizontal plane and serves as the
            // side axis.
            Vec3 right = new Vec3(-lookH.f_82481_, 0.0, lookH.f_82479_);

            boolean airborne = !player.m_20096_();
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;

            for (LivingEntity cand : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(range + 1.0),
                    e -> e != player && e.m_6084_() && e.m_6087_()
                            && !isUngrabbable(e) && !isEntityGrabbed(e))) {
                // Candidates the player cannot see are skipped.
                if (!player.m_142582_(cand)) continue;
                double pw = cand.m_20205_();
                double ph = cand.m_20206_();
                List<MorphHoldAnchors.Anchor> list =
                        MorphHoldAnchors.anchors(kind, player.m_20205_(),
                                player.m_20206_(), renderSize, pw, ph, airborne, 0.0,
                                mouthFlightStretch());
                double dist = MorphHoldAnchors.minDistance(list,
                        base.f_82479_, base.f_82480_, base.f_82481_,
                        lookH.f_82479_, lookH.f_82481_, right.f_82479_, right.f_82481_,
                        cand.m_20185_(), cand.m_20186_() + ph * 0.5, cand.m_20189_(),
                        pw, ph, range);
                if (Double.isNaN(dist)) continue;
                if (dist < bestDist) {
                    bestDist = dist;
                    best = cand;
                }
            }
            return best;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static MorphHoldAnchors.Kind anchorKind(Player player, EntityType<?> morphType) {
        try {
            // A HAND grip overrides the carrier style. Otherwise each style maps to the anchor
            // kind of the same name, and CLAW is used if CarryCarriers fails.
            if (CarryCarriers.grip(morphType) == CarryCarriers.Grip.HAND) {
                return MorphHoldAnchors.Kind.HAND;
            }
        } catch (Throwable ignored) {
        }
        try {
            return switch (CarryCarriers.style(morphType)) {
                case DRAGON -> MorphHoldAnchors.Kind.DRAGON;
                case EAGLE -> MorphHoldAnchors.Kind.EAGLE;
                case CLAW -> MorphHoldAnchors.Kind.CLAW;
            };
        } catch (Throwable ignored) {
            return MorphHoldAnchors.Kind.CLAW;
        }
    }

    public static int punchCarried(Player player) {
        // Returns the number of carried entities actually hurt.
        if (player == null || player.m_9236_().f_46443_) {
            return 0;
        }
        List<Entity> heldList = dragonGrabbed.get(player.m_20148_());
        if (heldList == null || heldList.isEmpty()) {
            return 0;
        }
        // A configured damage of zero or less disables punching.
        float base = (float) doubleConf(Config.CARRY_PUNCH_DAMAGE, 4.0);
        if (base <= 0.0F) {
            return 0;
        }
        int hits = 0;
        // Iterates over a copy, so changes to the held list during damage do not disturb the loop.
        for (Entity held : new ArrayList<>(heldList)) {
            if (!(held instanceof LivingEntity living)) {
                continue;
            }
            if (!living.m_6084_() || living.m_20147_()) {
                continue;
            }
            // Damage = base × size factor. For example, base 4 on a 0.3-wide mob gives a factor of
            // 0.6 / 0.3 = 2.0 and 8 damage, while a 1.2-wide mob takes 2.
            double sizeFactor = shakeSizeFactor(held);
            // The flag lets this player's hit through the grab shield in the attack and hurt
            // handlers, and the finally block clears it even if the damage call throws.
            shakeDamageInProgress = true;
            try {
                if (living.m_6469_(player.m_9236_().m_269111_().m_269075_(player),
                        (float) (base * sizeFactor))) {
                    carriedShakeFx.put(held.m_20148_(), 8);
                    hits++;
                }
            } finally {
                shakeDamageInProgress = false;
            }
            // Motion is zeroed after each punch so knockback does not pull the entity out of its
            // carry position.
            held.m_20256_(Vec3.f_82478_);
        }
        if (hits > 0) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.7F, 1.0F);
        }
        return hits;
    }

    @SubscribeEvent
    public static void onStoneTrollAttack(AttackEntityEvent event) {
        // Server only; a troll in stone state cannot attack.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (TrollStoneState.isStone(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onIronGolemMorphAttack(AttackEntityEvent event) {
        if (event.isCanceled()) return;
        try {
            // Failures in the golem handler are swallowed so the other attack handlers still run.
            IronGolemMorphHandler.onAttack(event.getEntity(), event.getTarget());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onCarryPunchEntity(AttackEntityEvent event) {
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) {
            return;
        }
        Player player = event.getEntity();
        // Hitting an entity that this player carries becomes a punch on every carried entity, in
        // place of the normal attack.
        List<Entity> heldList = dragonGrabbed.get(player.m_20148_());
        if (heldList == null || heldList.isEmpty()) {
            return;
        }
        if (!heldList.contains(event.getTarget())) {
            return;
        }
        event.setCanceled(true);
        punchCarried(player);
    }

    public static void onCarryAttackPacket(Player player) {
        // Entry point for an attack input that arrives without a target; dead or spectating
        // players are ignored.
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        punchCarried(player);
    }

    public static void toggleGrab(Player player) {
        // Toggle: a live grab is dropped, subject to the grace window; otherwise a crosshair grab
        // is tried.
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        if (hasLiveGrab(player)) {
            dropGrabbedMob(player);
            return;
        }
        grabFromCrosshair(player);
    }

    private static boolean grabCapableNow(Player player) {
        // Reads the morph through MorphRuleStore rather than through the capability.
        EntityType<?> type = MorphRuleStore.currentMorph(player);
        return type != null && canClawGrab(type);
    }

    private static boolean hasLiveGrab(Player player) {
        if (player == null) return false;
        List<Entity> held = dragonGrabbed.get(player.m_20148_());
        if (held == null) return false;
        // Also prunes null, dead and other-level entries and removes a list that ends up empty, so
        // a grab whose entities are all gone counts as none.
        held.removeIf(e -> e == null || !e.m_6084_() || e.m_9236_() != player.m_9236_());
        if (held.isEmpty()) {
            dragonGrabbed.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onGrabRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Server only; a morph that can grab toggles its grab when a block is clicked.
        if (event.isCanceled() || event.getLevel().f_46443_) {
            return;
        }
        Player player = event.getEntity();
        if (player == null) return;

        if (!grabCapableNow(player)) return;
        if (hasLiveGrab(player)) {
            dropGrabbedMob(player);
            return;
        }
        grabFromCrosshair(player);
    }

    @SubscribeEvent
    public static void onEndermanPickupFallback(PlayerInteractEvent.RightClickBlock event) {
        // Server only and never while sneaking. Only morphs in the mutantmonsters namespace use
        // this fallback pickup.
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_6144_()) return;
        IMorphCapability cap = sp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null || cap.getCurrentMorph() == null) return;
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
        if (key == null || !"mutantmonsters".equals(key.m_135827_())) return;
        MutantMorphHandler.serverFallbackPickup(sp, key.m_135815_(), event.getPos());
    }

    public static boolean isFrostmawMorph(Player player) {
        if (player == null) return false;
        try {
            EntityType<?> type = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .map(cap -> cap.getCurrentMorph()).orElse(null);
            if (type == null) return false;
            ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Uses the full namespaced id, unlike the path-only check in tickFrostmawBreath.
            return rl != null && "mowziesmobs:frostmaw".equals(rl.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onFrostmawRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Runs on both sides. After cancelling, the client only marks the ground animation, while
        // the server checks the cooldown and runs the quake.
        if (event.isCanceled()) return;
        Player player = event.getEntity();
        if (player == null || !isFrostmawMorph(player)) return;
        // The main hand only; the off hand's pass of the same click would hit the fresh cooldown.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // With the quake turned off in the config, the click proceeds normally.
        if (!Config.FROSTMAW_GROUND_QUAKE.get()) return;

        BlockState clicked =
                event.getLevel().m_8055_(event.getPos());
        // Blocks that supply a menu are left to their normal interaction.
        if (clicked.m_60750_(event.getLevel(), event.getPos()) != null) return;

        // Blocks in any of these five tags also keep their normal interaction.
        if (clicked.m_204336_(BlockTags.f_13103_)
                || clicked.m_204336_(BlockTags.f_13036_)
                || clicked.m_204336_(BlockTags.f_13055_)
                || clicked.m_204336_(BlockTags.f_13093_)
                || clicked.m_204336_(BlockTags.f_13099_)) {
            return;
        }

        // MorphAbilityRouting decides from sneaking, an empty main hand and being on the ground
        // whether the click counts as a quake.
        if (!MorphAbilityRouting.frostmawGroundQuakeAllowed(
                player.m_6144_(),
                player.m_21205_().m_41619_(),
                player.m_20096_())) {
            return;
        }
        event.setCanceled(true);
        if (event.getLevel().f_46443_) {
            ModdedMorphAnimationBridge.markGroundAbility(player.m_19879_());
            return;
        }
        UUID uuid = player.m_20148_();
        // During the cooldown only a message is shown; the event is already cancelled, so the
        // block is not used either.
        if (MorphManager.isAbilityOnCooldown(uuid, FROST_QUAKE_CD)) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.cooldown"), true);
            return;
        }
        if (ModdedMobAbilityHelper.frostmawGroundQuake(player)) {
            MorphManager.setAbilityCooldown(uuid, FROST_QUAKE_CD, 3);
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.quake"), true);
        }
    }

    @SubscribeEvent
    public static void onSculptorRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        try {
            // The true flag marks a block click; the empty-click handler below passes false.
            SculptorGeomancy.onRightClick(event.getEntity(), true);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onSculptorRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        try {
            SculptorGeomancy.onRightClick(event.getEntity(), false);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onTrialEnderPearlUse(PlayerInteractEvent.RightClickItem event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        try {
            // The trial may forbid using ender pearls; the teleport handler below blocks the
            // teleport as a second guard.
            if (SculptorGeomancy.blockPearlDuringTrial(event.getEntity(), event.getItemStack())) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onTrialEnderPearlTeleport(
            EntityTeleportEvent.EnderPearl event) {
        if (event.isCanceled()) return;
        try {
            // Blocks a pearl teleport already in flight while the trial forbids it.
            if (SculptorGeomancy.blockPearlTeleportDuringTrial(event.getPlayer())) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onTrialBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()) return;
        try {
            // Block placement by a player can be forbidden during the trial.
            if (event.getEntity() instanceof Player placer
                    && SculptorGeomancy.blockPlaceDuringTrial(placer)) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Called with the held state of the use input; failures are swallowed.
     */
    public static void onSculptorUseInput(Player player, boolean held) {
        try {
            SculptorGeomancy.onUseChanged(player, held);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onSculptorAttackEntity(AttackEntityEvent event) {
        // Server only; reports each attack to the trial.
        if (event.getEntity().m_9236_().f_46443_) return;
        try {
            SculptorGeomancy.onAttackEntity(event.getEntity());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onSculptorJump(LivingEvent.LivingJumpEvent event) {
        // Server only; reports the player's jumps to the trial.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) return;
        try {
            SculptorGeomancy.onJump(player);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onSculptorFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        try {
            // While descend grace is active, a fall is cancelled and its distance reset.
            if (SculptorGeomancy.hasDescendGrace(player)) {
                event.setCanceled(true);
                player.m_183634_();
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onGrabRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        // Server only. There is no morph check here, because grabFromCrosshair checks the morph
        // itself and any live grab is dropped first.
        if (event.isCanceled() || event.getLevel().f_46443_) {
            return;
        }
        Player player = event.getEntity();
        if (hasLiveGrab(player)) {
            dropGrabbedMob(player);
            return;
        }
        grabFromCrosshair(player);
    }

    public static void dropGrabbedMob(Player player) {
        if (player == null) return;
        // During the grace window requests are ignored; after it the entry is cleared and
        // everything held is dropped with a message. For example, a grab at tick 100 with a
        // 10-tick grace ignores a request at 105 and drops at 110.
        Integer until = grabGraceUntil.get(player.m_20148_());
        if (until != null) {
            if (player.f_19797_ < until) {
                return;
            }
            grabGraceUntil.remove(player.m_20148_());
        }
        releaseDragonGrab(player, true);
    }

    private static int maxRainChain() {
        try {
            // At least one hop, and 6 when the config cannot be read.
            return Math.max(1, Config.ENDERMAN_RAIN_MAX_CHAIN.get());
        } catch (Throwable ignored) {
            return 6;
        }
    }

    private static boolean holdInHandStyle() {
        try {
            // In-hand holding is assumed when the config cannot be read.
            return Config.CARRY_HOLD_IN_HAND.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static void debugTickGrab(Player player) {
        // Runs a single carry tick on the server, outside the normal player tick.
        if (player == null || player.m_9236_().f_46443_) return;
        tickDragonGrab(player);
    }

    public static void debugResetGrabGrace(UUID id) {
        // Clears the grace window, so the next release request takes effect at once.
        if (id == null) return;
        grabGraceUntil.remove(id);
    }

    private static int grabGraceTicks() {
        try {
            // Negative values become 0, and 10 ticks are used when the config is unreadable.
            return Math.max(0, Config.CARRY_GRAB_GRACE_TICKS.get());
        } catch (Throwable ignored) {
            return 10;
        }
    }

    private static void tossReleased(Player player, Entity held) {

        Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
        // When looking straight up or down, the toss goes along +Z.
        if (lookH.m_82556_() < 1.0e-4) {
            lookH = new Vec3(0.0, 0.0, 1.0);
        }
        lookH = lookH.m_82541_();
        // Velocity is 0.45 along the horizontal look plus 0.28 upward.
        held.m_20334_(lookH.f_82479_ * 0.45, 0.28, lookH.f_82481_ * 0.45);
    }

    public static float dragonRenderSize(Player player) {
        // Returns 0 when the morph is not an isIceAndFireDragon type or has no positive render
        // size; tickDragonGrab then uses its hitbox-based mouth math.
        final float[] out = {0.0F};
        try {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> applyDragonRenderSize(player, out, cap));
        } catch (Throwable ignored) {
        }
        return out[0];
    }

    private static double anchorScale(MorphHoldAnchors.Anchor anchor) {
        // Only mouth anchors are scaled by the configured mouth distance; other anchors and a null
        // anchor use 1.
        return anchor == null || anchor.part() != MorphHoldAnchors.Part.MOUTH
                ? 1.0 : mouthDistance();
    }

    private static double mouthDistance() {
        // Configured multiplier, clamped to 0.4..1.6.
        double v = doubleConf(Config.CARRY_MOUTH_DISTANCE, 1.0);
        return Math.max(0.4, Math.min(1.6, v));
    }

    private static double mouthFlightStretch() {
        // Configured stretch, clamped to 0..1.
        double v = doubleConf(Config.CARRY_MOUTH_FLIGHT_STRETCH, 0.25);
        return Math.max(0.0, Math.min(1.0, v));
    }

    private static void logMouthGeometry(Player player, float renderSize, Entity held) {
        // When grab debug is on, writes one log line per morph and rounded render size, comparing
        // the model-based jaw and prey positions with the hitbox formula.
        if (!boolConf(Config.CARRY_GRAB_DEBUG, false)) return;
        var cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).resolve();
        EntityType<?> morphType = cap.map(IMorphCapability::getCurrentMorph).orElse(null);
        String key = String.valueOf(morphType == null ? "?" : EntityType.m_20613_(morphType))
                + "#" + Math.round(renderSize);
        // add returns false for a key that has already been logged.
        if (!MOUTH_GEOMETRY_LOGGED.add(key)) return;
        LOGGER.info("[MorphMouth] {} modelOlcusu={} -> av ({}x{}) cene: one={} yukari={} | av merkezi: one={} yukari={} (x{})  [eski hitbox formulu: one={} yukari={}]",
                key, fmt(renderSize), fmt(held.m_20205_()), fmt(held.m_20206_()),
                fmt(MorphMouthHold.jawForward(renderSize, 0.51, false, 0, 0)),
                fmt(MorphMouthHold.jawUp(renderSize, 0.21, false)),
                fmt(MorphMouthHold.preyForward(renderSize, held.m_20205_(), false, 0, 0) * mouthDistance()),
                fmt(MorphMouthHold.preyCenterUp(renderSize, held.m_20206_(), false) * mouthDistance()),
                fmt(mouthDistance()),
                fmt(MorphMouthHold.legacyHitboxMouth(renderSize, held.m_20205_(), held.m_20206_())[0]),
                fmt(MorphMouthHold.legacyHitboxMouth(renderSize, held.m_20205_(), held.m_20206_())[1]));
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static void tickDragonGrab(Player player) {
        final UUID id = player.m_20148_();
        carryStyle(player);
        // The grip picks one of four placement families, mouth, talon, claw or hand; any other
        // grip uses the general fallback formulas.
        final CarryCarriers.Grip grip = carryGrip(player);
        final boolean mouth = grip == CarryCarriers.Grip.MOUTH;
        final boolean eagle = grip == CarryCarriers.Grip.TALON;
        final boolean claw  = grip == CarryCarriers.Grip.CLAW;
        final boolean hands = grip == CarryCarriers.Grip.HAND;
        // Model-aware mouth placement needs the morph's rendered size.
        // 0 = no model size -> the old hitbox-based mouth math.
        final float modelSize = mouth ? dragonRenderSize(player) : 0f;
        // Model-based mouth placement needs a positive render size; otherwise mouth grips use the
        // hitbox formulas.
        final boolean useModel = mouth && modelSize > 0f;
        final List<Entity> passengers = dragonGrabbed.get(id);
        // A missing or empty list is removed and nothing else runs.
        if (passengers == null || passengers.isEmpty()) { dragonGrabbed.remove(id); return; }
        // Entries that died or changed level are dropped before any placement.
        passengers.removeIf(p -> p == null || !p.m_6084_() || p.m_9236_() != player.m_9236_());
        if (passengers.isEmpty()) { dragonGrabbed.remove(id); return; }

        // A dead, removed or spectating carrier drops everything without a message.
        if (player.m_21224_() || player.m_213877_() || player.m_5833_()) { releaseDragonGrab(player, false); return; }
        // Holding anything in the main hand drops the carried entities.
        if (!player.m_21205_().m_41619_()) { releaseDragonGrab(player, true); return; }

        // Shake damage lands every shakeInterval ticks on the server. Each hit sets round(6 × size
        // factor) jitter ticks, clamped to 2..12; for example, a 0.3-wide mob has a factor of 2.0
        // and gets 12 ticks.
        final int shakeInterval = Math.max(1, Config.CARRY_SHAKE_INTERVAL.get());
        final float shakeDmg = Config.CARRY_SHAKE_DAMAGE.get().floatValue();
        if (!player.m_9236_().f_46443_ && shakeDmg > 0f && player.f_19797_ % shakeInterval == 0) {
            for (Entity passengerEnt : passengers) {
                if (passengerEnt instanceof LivingEntity living) {
                    if (!living.m_6084_() || living.m_20147_()) continue;
                    double mass = shakeSizeFactor(passengerEnt);
                    shakeDamageInProgress = true;
                    try {
                        if (living.m_6469_(player.m_9236_().m_269111_().m_269075_(player), (float)(shakeDmg * mass)))
                            carriedShakeFx.put(passengerEnt.m_20148_(), Mth.m_14045_((int) Math.round(6 * mass), 2, 12));
                    } finally { shakeDamageInProgress = false; }
                }
            }
        }

        // Every 8 ticks each carried entity gets particles at a random spot across its width, at
        // half its height.
        int particles = Config.CARRY_SHAKE_PARTICLES.get();
        if (player.m_9236_() instanceof ServerLevel srv) {
            if (particles > 0 && player.f_19797_ % 8 == 0) {
                for (Entity passengerEnt : passengers) {
                    if (passengerEnt == null || !passengerEnt.m_6084_()) continue;
                    double px = passengerEnt.m_20185_() + (player.m_217043_().m_188500_() - 0.5D) * passengerEnt.m_20205_();
                    double py = passengerEnt.m_20186_() + passengerEnt.m_20206_() * 0.5D;
                    double pz = passengerEnt.m_20189_() + (player.m_217043_().m_188500_() - 0.5D) * passengerEnt.m_20205_();
                    srv.m_8767_(ParticleTypes.f_123759_, px, py, pz, particles, 0.15D, 0.1D, 0.15D, 0.0D);
                }
            }
        }

        if (player.m_9236_() instanceof ServerLevel srv) {
            for (Entity passenger : passengers) {
                // Carried mobs have their AI turned off on every tick, and the release paths turn
                // it back on.
                if (passenger instanceof Mob mob && !mob.m_21525_()) mob.m_21557_(true);
            }
            // Every 5 ticks a teleport packet for each carried entity is sent to tracking clients,
            // so they snap to the server position.
            if (player.f_19797_ % 5 == 0) {
                for (Entity passenger : passengers) {
                    if (passenger != null)
                        srv.m_7726_().m_8394_(passenger, new ClientboundTeleportEntityPacket(passenger));
                }
            }
        }

        // Positions are built from the carrier's feet, the horizontal look (+Z when looking
        // straight up or down) and the perpendicular right axis.
        Vec3 base = player.m_20182_();
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0, player.m_20154_().f_82481_);
        if (look.m_82556_() < 1.0E-4) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0, look.f_82479_);
        final boolean airborne = !player.m_20096_();
        // A HAND grip uses the in-hand layout even when the config turns that layout off.
        final boolean heldInHand = holdInHandStyle() || hands;
        double mhSpeed = Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
        double vy = Math.abs(player.m_20184_().f_82480_);
        // Airborne: (horizontal + 0.6 × |vertical|) / 0.6, capped at 1. On the ground: horizontal
        // / 0.4, capped at 1. For example, walking at 0.2 gives 0.5.
        double speedFactor = airborne ? Math.min(1.0D, (mhSpeed + vy * 0.6D) / 0.6D) : Math.min(1.0D, mhSpeed / 0.4D);
        // 1 + 0.15 per extra carried entity, at most 1.5; for example, three carried entities give
        // 1.3.
        double countFactor = Math.min(1.5D, 1.0D + 0.15D * (passengers.size() - 1));

        double swayScale = Config.CARRY_SWAY_INTENSITY.get();
        // For example, airborne at full speed with one passenger and intensity 1, sway is (0.07 +
        // 0.18) × 1 × 1 = 0.25; standing on the ground it is 0.05. Bob is 35% of sway.
        double sway = ((airborne ? 0.07D : 0.05D) + (airborne ? 0.18D : 0.04D) * speedFactor) * countFactor * swayScale;
        double bob  = sway * 0.35D;
        // The time phase grows by 0.21 radians per tick.
        double t = player.f_19797_ * 0.21D;

        // Logs once per morph and size, using the first carried entity.
        if (useModel) logMouthGeometry(player, modelSize, passengers.get(0));

        int idx = 0;
        for (Entity held : passengers) {
            // Model-aware mouth: let the dragon anchor table pick the seat for this prey.
            MorphHoldAnchors.Anchor anchor = null;
            // The anchor table picks a seat for each prey. A null anchor falls back to the
            // MorphMouthHold formulas.
            if (useModel) {
                List<MorphHoldAnchors.Anchor> anchors = MorphHoldAnchors.anchors(
                        MorphHoldAnchors.Kind.DRAGON,
                        player.m_20205_(), player.m_20206_(), modelSize,
                        held.m_20205_(), held.m_20206_(),
                        airborne, speedFactor, mouthFlightStretch());
                anchor = MorphHoldAnchors.chooseDragonHold(anchors);
            }
            double forwardReach;
            // Forward distance from the feet depends on the layout, checked in this order: in
            // hand, model mouth, hitbox mouth, talon, claw, then a general fallback. Most of these
            // grow with the prey's width.
            if (heldInHand) forwardReach = player.m_20205_() * 0.5D + held.m_20205_() * 0.5D + 0.80D + 0.35D * speedFactor;
            else if (useModel) forwardReach = (anchor != null ? anchor.forwardFor(held.m_20205_()) * anchorScale(anchor)
                    : MorphMouthHold.preyForward(modelSize, held.m_20205_(), airborne, speedFactor, mouthFlightStretch()) * mouthDistance());
            else if (mouth) forwardReach = player.m_20205_() * 0.45D + held.m_20205_() * 0.35D + 0.15D;
            else if (eagle) forwardReach = 0.15D + held.m_20205_() * 0.40D;
            else if (claw)  forwardReach = 0.30D + held.m_20205_() * 0.45D;
            else forwardReach = player.m_20205_() * 0.50D + held.m_20205_() * 0.50D + 0.90D;
            // Even indexes go to the right side and odd ones to the left, and each pair steps back
            // by 0.6 + 0.45 × width; for example, index 3 is on the left, one step back.
            int row = idx % 2;
            int depthStep = idx / 2;
            double depth = depthStep * (0.60D + held.m_20205_() * 0.45D);
            double anchorSide = anchor != null ? anchor.side() : 0;
            // An anchor's side value takes priority; mouth grips without one stay centred.
            double side = anchorSide != 0 ? anchorSide
                        : (mouth ? 0D : ((row == 0 ? 1 : -1) * (eagle ? 0.35D + held.m_20205_() * 0.25D
                                                    : (claw ? 0.30D + held.m_20205_() * 0.30D
                                                    : 0.55D + held.m_20205_() * 0.35D))));

            // Each entity's phase is offset by 1.9 radians, so carried entities do not sway in
            // step.
            double phase = t + idx * 1.9D;
            double swayPerp = Math.sin(phase) * sway;
            double swayFwd  = Math.sin(phase * 0.6D + 1.3D) * sway * 0.5D;
            double bobY     = airborne ? Math.sin(phase * 1.3D + 0.7D) * bob : 0D;

            double x = base.f_82479_ + look.f_82479_ * (forwardReach - depth + swayFwd) + right.f_82479_ * (side + swayPerp);
            double z = base.f_82481_ + look.f_82481_ * (forwardReach - depth + swayFwd) + right.f_82481_ * (side + swayPerp);
            double mvx = player.m_20184_().f_82479_, mvz = player.m_20184_().f_82481_;
            double msp = Math.hypot(mvx, mvz);
            // Moving faster than 0.02 per tick pulls the entity back against the direction of
            // motion by 0.35 × speed factor × lag intensity.
            if (msp > 0.02D) {
                double lag = 0.35D * speedFactor * Config.CARRY_LAG_INTENSITY.get();
                x -= (mvx / msp) * lag;
                z -= (mvz / msp) * lag;
            }

            Integer shakeTicks = carriedShakeFx.get(held.m_20148_());
            // While jitter ticks remain, x and z move by up to ±0.08 × size factor, and the count
            // drops by one each tick until the entry is removed.
            if (shakeTicks != null && shakeTicks > 0) {
                double jitter = 0.16D * shakeSizeFactor(held);
                x += (player.m_217043_().m_188500_() - 0.5D) * jitter;
                z += (player.m_217043_().m_188500_() - 0.5D) * jitter;
                if (shakeTicks <= 1) carriedShakeFx.remove(held.m_20148_());
                else carriedShakeFx.put(held.m_20148_(), shakeTicks - 1);
            }

            Long nextStruggle = carriedNextStruggle.get(held.m_20148_());
            // Struggles are at least 20 ticks apart. The first time an entity is seen, a struggle
            // is scheduled after struggleMin plus up to half as much random delay. When it is due,
            // a mob swings, jitter is set to 10 and the next one is scheduled the same way.
            long struggleMin = Math.max(20, Config.CARRY_STRUGGLE_INTERVAL.get());
            final long nowTick = player.m_9236_().m_46467_();
            if (nextStruggle == null) {
                long jitter = (long) (player.m_217043_().m_188500_() * struggleMin * 0.5D);
                scheduleNextStruggle(held.m_20148_(), nowTick + struggleMin + jitter);
            } else if (nowTick >= nextStruggle) {
                if (held instanceof Mob m) m.m_6674_(InteractionHand.MAIN_HAND);
                carriedShakeFx.put(held.m_20148_(), 10);
                long interval = struggleMin + (long)(player.m_217043_().m_188500_() * struggleMin * 0.5D);
                scheduleNextStruggle(held.m_20148_(), nowTick + interval);
            }

            // How far the entity hangs below the carrier grows with speed: mouth 0.15..0.40, talon
            // 1.00..1.60, claw 0.45..0.90, others 0.70..1.40.
            double hang = mouth ? 0.15D + 0.25D * speedFactor : (eagle ? 1.00D + 0.60D * speedFactor : (claw ? 0.45D + 0.45D * speedFactor : 0.70D + 0.70D * speedFactor));
            double y;
            // Height depends on the layout: in hand it is near 55% of the carrier's height, mouth
            // grips use the model or hitbox math, and other grips hang below the feet while
            // airborne or sit just above them on the ground.
            if (heldInHand) { y = base.f_82480_ + player.m_20206_() * 0.55D - held.m_20206_() * 0.5D + 0.10D * speedFactor + bobY * 1.4D; }
            else if (useModel) { y = base.f_82480_ + (anchor != null ? anchor.upFor(held.m_20206_()) * anchorScale(anchor)
                    : MorphMouthHold.preyCenterUp(modelSize, held.m_20206_(), airborne) * mouthDistance()) + bobY; }
            else if (mouth) { y = base.f_82480_ + player.m_20206_() * 0.70D - held.m_20206_() * 0.5D - hang + bobY; }
            else { y = airborne ? base.f_82480_ - hang - held.m_20206_() * (claw ? 0.15D : 0.35D) + bobY : (eagle || claw ? base.f_82480_ + 0.15D : base.f_82480_ + 0.05D); }

            // Placement goes through parkHeld, which may lift the entity to the first height where
            // its box is free.
            parkHeld(player, held, x, y, z);

            // Motion, yaw, head yaw, gravity and collision are reset on every tick, so the entity
            // neither falls nor collides between placements.
            held.m_20334_(0, 0, 0);
            held.m_146922_(player.m_146908_());
            held.m_5616_(player.m_146908_());
            held.m_20242_(true);
            held.f_19794_ = true;
            idx++;
        }
    }

    private static void releaseOneGrab(Player player, Entity target) {
        // Without a list for this player nothing happens, not even the message.
        List<Entity> passengers = dragonGrabbed.get(player.m_20148_());
        if (passengers == null) return;
        passengers.remove(target);
        // An emptied list is removed, so hasLiveGrab and isEntityGrabbed stop seeing the carrier.
        if (passengers.isEmpty()) dragonGrabbed.remove(player.m_20148_());

        // Only a living entity gets its physics and AI restored, a toss, a reset fall distance,
        // cleared carry timers and release resistance.
        if (target != null && target.m_6084_()) {
            target.m_20242_(false);
            target.f_19794_ = false;
            if (target instanceof Mob m) m.m_21557_(false);
            tossReleased(player, target);
            target.m_183634_();
            carriedShakeFx.remove(target.m_20148_());
            carriedNextStruggle.remove(target.m_20148_());
            grantReleaseResistance(target);
        }
        sendGrabAnim(player, false);
        playGrabSound(player, false);
        player.m_5661_(Component.m_237115_("morph.grab.released"), true);
    }

    private static void releaseDragonGrab(Player player, boolean notify) {
        // Grace and start tick are cleared before anything else, so a later grab starts fresh.
        UUID pid = player.m_20148_();
        grabGraceUntil.remove(pid);
        grabStartTick.remove(pid);
        List<Entity> passengers = dragonGrabbed.remove(pid);
        // With nothing held, the message is shown only when notify is set.
        if (passengers == null || passengers.isEmpty()) { if (notify) player.m_5661_(Component.m_237115_("morph.grab.released"), true); return; }

        Level lvl = player.m_9236_();
        Vec3 look = new Vec3(player.m_20154_().f_82479_, 0, player.m_20154_().f_82481_);
        if (look.m_82556_() < 1.0E-4) look = new Vec3(0, 0, 1);
        look = look.m_82541_();
        // Every entity lands at a single spot, 1.2 blocks plus half the carrier's width ahead
        // along the horizontal look.
        double fwdDist = player.m_20205_() * 0.5D + 1.2D;
        double groundX = player.m_20185_() + look.f_82479_ * fwdDist, groundZ = player.m_20189_() + look.f_82481_ * fwdDist;

        int bx = Mth.m_14107_(groundX), bz = Mth.m_14107_(groundZ);
        double groundY = lvl.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // More than 4 blocks above the surface there, the drop point is half a block below the
        // player's feet; otherwise it is on the surface. For example, flying at y 80 over ground
        // at 70 drops at 79.5.
        double spawnY = player.m_20186_() - groundY > 4.0D ? player.m_20186_() - 0.5D : groundY;
        BlockPos check = BlockPos.m_274561_(groundX, spawnY, groundZ);
        // Step up out of suffocating blocks, at most 8 blocks.
        for (int climb = 0; climb < 8 && lvl.m_8055_(check).m_60828_(lvl, check); climb++, check = BlockPos.m_274561_(groundX, spawnY, groundZ)) spawnY += 1.0D;
        double toX = groundX, toY = spawnY, toZ = groundZ;

        // Each living entity is moved to the drop spot, tossed forward and given release
        // resistance.
        for (Entity held : passengers) {
            if (held == null || !held.m_6084_()) continue;
            held.m_20242_(false);
            held.f_19794_ = false;
            if (held instanceof Mob m) m.m_21557_(false);
            held.m_6034_(toX, toY, toZ);
            tossReleased(player, held);
            held.m_183634_();
            carriedShakeFx.remove(held.m_20148_());
            carriedNextStruggle.remove(held.m_20148_());
            grantReleaseResistance(held);
        }
        sendGrabAnim(player, false);
        playGrabSound(player, false);
        if (notify) player.m_5661_(Component.m_237115_("morph.grab.released"), true);
    }

    /**
     * Same cleanup as releaseDragonGrab, but with no move, toss, sound, animation or message, and
     * with motion zeroed. It needs only the UUID, so it works when the player object is gone.
     */
    private static void forceDropGrab(UUID playerUUID) {
        grabGraceUntil.remove(playerUUID);
        grabStartTick.remove(playerUUID);
        List<Entity> passengers = dragonGrabbed.remove(playerUUID);
        if (passengers == null) return;
        for (Entity held : passengers) {
            if (held == null || !held.m_6084_()) continue;
            held.m_20242_(false);
            held.f_19794_ = false;
            if (held instanceof Mob m) m.m_21557_(false);
            held.m_20334_(0, 0, 0);
            carriedShakeFx.remove(held.m_20148_());
            carriedNextStruggle.remove(held.m_20148_());
            grantReleaseResistance(held);
        }
    }

    private static void sendGrabAnim(Player player, boolean grabbing) {
        // Server only and gated by the animation config; the packet goes to the player and to
        // everyone tracking them.
        if (player == null || player.m_9236_().f_46443_) return;
        if (!Config.CARRY_GRAB_ANIMATIONS.get()) return;
        try {
            NetworkHandler.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new DragonGrabAnimPacket(player.m_20148_(), grabbing));
        } catch (Throwable ignored) {}
    }

    private static double shakeSizeFactor(Entity passengerEnt) {
        // factor = 0.6 / width, with width floored at 0.15 and the result clamped to 0.3..2.5. A
        // 0.6-wide mob gives 1.0, 1.2 gives 0.5, and 0.2 gives 3.0, clamped to 2.5. A null entity
        // counts as 0.6 wide.
        double w = passengerEnt != null ? passengerEnt.m_20205_() : 0.6D;
        return Math.max(0.3D, Math.min(2.5D, 0.6D / Math.max(0.15D, w)));
    }

    private static void scheduleNextStruggle(UUID uuid, long nextTick) {
        // Beyond 512 entries, those for entities no longer carried are removed.
        carriedNextStruggle.put(uuid, nextTick);
        if (carriedNextStruggle.size() > 512)
            carriedNextStruggle.entrySet().removeIf(e -> !isUuidCarried(e.getKey()));
    }

    private static boolean isUuidCarried(UUID uuid) {
        // Scans every carrier's list; it is used only while pruning.
        for (List<Entity> list : dragonGrabbed.values())
            for (Entity e : list) if (e.m_20148_().equals(uuid)) return true;
        return false;
    }

    private static void grantReleaseResistance(Entity entity) {
        // Resistance lasts 60 ticks from now. Beyond 256 entries, expired ones are removed.
        if (entity == null || entity.m_9236_() == null) return;
        long now = entity.m_9236_().m_46467_();
        releaseResistUntil.put(entity.m_20148_(), now + 60L);
        if (releaseResistUntil.size() > 256)
            releaseResistUntil.entrySet().removeIf(e -> e.getValue() < now);
    }

    private static boolean isFerrousMorph(EntityType<?> morph) {
        // Null types and failed lookups are not ferrous.
        if (morph == null) return false;
        try {
            return FERROUS_MORPH_ID.equals(ForgeRegistries.ENTITY_TYPES.getKey(morph).toString());
        } catch (Throwable ignored) { return false; }
    }

    private static boolean ferrousArmorOn(EntityType<?> morph) {
        // Rear armor needs both the config flag and the ferrous morph; any failure counts as off.
        try {
            return Config.FERROUS_REAR_ARMOR.get() && isFerrousMorph(morph);
        } catch (Throwable ignored) { return false; }
    }

    private static void tickFerrousAttackWindow(Player player, EntityType<?> morphType) {
        // Server only; any other morph removes the window at once.
        if (player == null || player.m_9236_().f_46443_) return;
        UUID id = player.m_20148_();

        if (!isFerrousMorph(morphType)) {
            FERROUS_ATTACK_UNTIL.remove(id);
            return;
        }

        try {
            int now = player.f_19797_;
            int window = Config.FERROUS_REAR_ARMOR_WINDOW_TICKS.get();
            // If the armor is turned off or the window length is zero or less, the window is
            // removed.
            if (!Config.FERROUS_REAR_ARMOR.get() || window <= 0) {
                FERROUS_ATTACK_UNTIL.remove(id);
                return;
            }

            // A swing on this tick restarts the window; for example, a 20-tick window started at
            // tick 100 lasts until 120.
            if (ferrousSwung(player)) {
                FERROUS_ATTACK_UNTIL.put(id, now + window);
                return;
            }

            // Without a swing, an expired window is removed.
            Integer until = FERROUS_ATTACK_UNTIL.get(id);
            if (until == null || until <= now) {
                FERROUS_ATTACK_UNTIL.remove(id);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean ferrousSwung(Player player) {
        // A swing in progress counts, and so does an active ability whose class name contains
        // "Wrought".
        if (player.f_20911_) return true;
        try {
            String active = MowzieAbilityBridge.activeAbilityClassName(player);
            return active != null && active.contains("Wrought");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean ferrousInAttackWindow(Player player) {
        // An expired window is removed when read and reported as not attacking.
        Integer until = FERROUS_ATTACK_UNTIL.get(player.m_20148_());
        if (until == null) return false;
        if (until <= player.f_19797_) {
            FERROUS_ATTACK_UNTIL.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    private static boolean ferrousRearArmorBlocks(Player player, DamageSource source) {
        // Failures count as not blocking.
        try {
            if (player == null || source == null) return false;
            if (player.m_5833_()) return false;
            if (!Config.FERROUS_REAR_ARMOR.get()) return false;
            // Damage with this bypass tag is never blocked.
            if (source.m_269533_(DamageTypeTags.f_268738_)) return false;

            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null || !isFerrousMorph(cap.getCurrentMorph())) return false;

            // FerrousGuardPolicy decides from three flags: whether the player is attacking,
            // whether there is a living attacker other than the player, and whether that attacker
            // stands behind the player's yaw.
            boolean attacking = ferrousInAttackWindow(player);
            Entity attacker = source.m_7639_();
            boolean hasAttacker = attacker instanceof LivingEntity && attacker != player;
            boolean rear = hasAttacker
                    && FerrousGuardPolicy.isRearHit(attacker.m_20185_() - player.m_20185_(),
                    attacker.m_20189_() - player.m_20189_(),
                    player.m_146908_());
            return FerrousGuardPolicy.blocksDamage(attacking, hasAttacker, rear);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isGusterMorph(EntityType<?> type) {
        // Full-id match for the single guster morph.
        return ForgeRegistries.ENTITY_TYPES.getKey(type)
                .toString().equals("alexsmobs:guster");
    }

    private static void tickBerkChargeShot(Player player, EntityType<?> morphType) {
        // Runs on each server tick: refills charges when ready, takes a pending release, and fires
        // it if a shot is available.
        try {
            UUID uuid = player.m_20148_();
            String species = BerkChargeSpecies.of(morphType);
            // A morph without a charge species discards any pending release, so it cannot fire
            // later in another morph.
            if (species == null) {
                BerkChargeState.discardRelease(uuid);
                return;
            }
            BerkChargeState.refillIfReady(uuid, species);
            int held = BerkChargeState.takeRelease(uuid);
            // A negative value means no release is pending this tick.
            if (held < 0) return;
            boolean secondary = false;

            if (!BerkChargeState.canFire(uuid, species)) {
                // Remaining regeneration milliseconds are rounded up to whole seconds; for
                // example, 1200 ms shows as 2.
                player.m_5661_(Component.m_237110_("morph.ability.dragon.series_wait",
                        new Object[]{(int) Math.ceil(BerkChargeState.regenRemaining(uuid) / 1000.0)}), true);
                return;
            }

            // The held time becomes a charge ratio that sets the breath's strength.
            float ratio = BerkChargeState.chargeRatio(held);
            if (!ModdedMobAbilityHelper.berkDragonBreath(player, species, secondary, ratio)) {
                player.m_5661_(Component.m_237115_("morph.ability.dragon.none"), true);
                return;
            }
            // The message shows the charge percentage and the shots left, or a 15-second wait text
            // when the series is empty.
            int left = BerkChargeState.consumeShot(uuid, species);
            player.m_5661_(left > 0
                    ? Component.m_237110_("morph.ability.dragon.chargeshot",
                    new Object[]{Math.round(ratio * 100.0F), left})
                    : Component.m_237110_("morph.ability.dragon.series_empty", new Object[]{15}), true);
            MorphManager.setAbilityCooldown(uuid,
                    DragonMorphPolicy.abilityCooldownKey(species, secondary),
                    DragonMorphPolicy.breathCooldownSeconds(DragonMorphPolicy.Kind.BERK, species));
        } catch (Throwable ignored) {
        }
    }

    private static boolean executeDragonAbility(Player player, String species, DragonMorphPolicy.Kind kind) {
        // Sneaking selects the secondary use.
        boolean secondary = DragonMorphPolicy.isSecondaryKey(player.m_6144_());
        boolean ok;
        if (kind == DragonMorphPolicy.Kind.BOOK) {
            // Returns false only for a species this kind does not handle, so executeAbility keeps
            // routing. A breath that fails returns true after the "none" message and sets no
            // cooldown.
            if (!DragonMorphPolicy.isBookDragon(species)) return false;
            ok = secondary
                    ? ModdedMobAbilityHelper.bookDragonSecondary(player, species)
                    : ModdedMobAbilityHelper.bookDragonBreath(player, species);
        } else {
            // Any kind other than BOOK is handled as the berk kind here.
            if (!DragonMorphPolicy.isBerkDragon(species)) return false;
            ok = ModdedMobAbilityHelper.berkDragonBreath(player, species, secondary);
        }
        if (!ok) {
            player.m_5661_(Component.m_237115_("morph.ability.dragon.none"), true);
            return true;
        }
        player.m_5661_(Component.m_237115_(secondary
                ? "morph.ability.dragon.second" : "morph.ability.dragon.breath"), true);
        MorphManager.setAbilityCooldown(player.m_20148_(),
                DragonMorphPolicy.abilityCooldownKey(species, secondary),
                secondary
                        ? DragonMorphPolicy.secondaryCooldownSeconds(kind, species)
                        : DragonMorphPolicy.breathCooldownSeconds(kind, species));
        return true;
    }

    @SubscribeEvent
    public static void onParalyzedLivingTick(LivingEvent.LivingTickEvent event) {
        try {
            // Failures are swallowed on every living tick.
            BerkMorphState.freezeIfParalyzed(event.getEntity());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onParalyzedKnockback(LivingKnockBackEvent event) {
        try {
            // Paralyzed entities take no knockback.
            if (BerkMorphState.isParalyzed(event.getEntity())) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onParalyzedLevelTick(TickEvent.LevelTickEvent event) {
        // Runs only in the END phase of a server-side level tick.
        if (event.phase != TickEvent.Phase.END || event.level == null || event.level.f_46443_) return;
        try {
            BerkMorphState.freezeParalyzedIn(event.level);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onGronckleEatWithItem(PlayerInteractEvent.RightClickItem event) {
        // Both item and block right-clicks can feed, so holding andesite works wherever the player
        // clicks.
        gronckleEat(event);
    }

    @SubscribeEvent
    public static void onGronckleEatOnBlock(PlayerInteractEvent.RightClickBlock event) {
        gronckleEat(event);
    }

    private static void gronckleEat(PlayerInteractEvent event) {
        try {
            Player player = event.getEntity();
            // Needs the server side, the main hand, a gronckle morph in the dragonsofberk
            // namespace, and no digestion already running.
            if (player == null || player.m_9236_().f_46443_) return;
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            if (type == null) return;
            ResourceLocation morphId =
                    ForgeRegistries.ENTITY_TYPES.getKey(type);
            if (morphId == null || !"dragonsofberk".equals(morphId.m_135827_())) return;
            if (!DragonMorphPolicy.isGronckle(morphId.m_135815_())) return;

            if (GRONCKLE_DIGEST.containsKey(player.m_20148_())) return;

            ItemStack stack =
                    player.m_21120_(event.getHand());
            // Only andesite is eaten, one item per click.
            if (stack.m_41619_()) return;
            ResourceLocation itemId =
                    ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId == null || !"minecraft:andesite".equals(itemId.toString())) return;

            stack.m_41774_(1);
            player.m_5496_(SoundEvents.f_11912_, 1.0F, 0.9F);
            player.m_21011_(event.getHand(), true);

            // Digestion lasts 60 server ticks, counted down by onGronckleDigest.
            GRONCKLE_DIGEST.put(player.m_20148_(), 60);
            player.m_5661_(Component.m_237115_("morph.gronckle.eat"), true);
            // Cancelling with SUCCESS stops the block or item from also being used.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onGronckleDigest(TickEvent.ServerTickEvent event) {
        // Each entry counts down once per server tick. At zero it is removed and the player, if
        // still online, spits iron; for example, 60 gives iron about three seconds after eating.
        if (event.phase != TickEvent.Phase.END || GRONCKLE_DIGEST.isEmpty()) return;
        try {
            Iterator<Map.Entry<UUID, Integer>> it =
                    GRONCKLE_DIGEST.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> e = it.next();
                int left = e.getValue() - 1;
                if (left > 0) {
                    // Entries are updated in place through the entry iterator of the concurrent
                    // map.
                    e.setValue(left);
                    continue;
                }
                it.remove();
                ServerPlayer sp =
                        event.getServer() == null ? null
                                : event.getServer().m_6846_().m_11259_(e.getKey());
                if (sp == null) continue;
                if (ModdedMobAbilityHelper.gronckleSpitIron(sp)) {
                    sp.m_5661_(Component.m_237115_("morph.gronckle.iron"), true);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onNadderEatChicken(PlayerInteractEvent.EntityInteract event) {
        nadderEatChicken(event);
    }

    private static void nadderEatChicken(PlayerInteractEvent.EntityInteract event) {
        try {
            if (event.isCanceled()) return;

            Player player = event.getEntity();
            if (player == null || player.m_9236_().f_46443_) return;
            if (event.getHand() != InteractionHand.MAIN_HAND) return;

            Entity target = event.getTarget();
            if (!(target instanceof LivingEntity prey)
                    || !prey.m_6084_() || prey.m_213877_()) return;
            ResourceLocation preyId =
                    ForgeRegistries.ENTITY_TYPES.getKey(prey.m_6095_());
            // Matches the chicken path in any namespace.
            if (preyId == null || !"chicken".equals(preyId.m_135815_())) return;

            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            EntityType<?> type = cap != null ? cap.getCurrentMorph() : null;
            if (type == null) return;
            ResourceLocation morphId =
                    ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Only a deadly nadder morph eats.
            if (morphId == null || !DragonMorphPolicy.isDeadlyNadder(morphId.m_135815_())) return;

            // The prey is removed outright rather than killed.
            prey.m_146870_();
            player.m_5496_(SoundEvents.f_11912_, 1.0F, 1.0F);
            player.m_5496_(SoundEvents.f_11753_, 0.7F, 1.15F);
            player.m_21011_(event.getHand(), true);
            if (player.m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(ParticleTypes.f_123759_,
                        prey.m_20185_(), prey.m_20186_() + prey.m_20206_() * 0.5, prey.m_20189_(),
                        8, 0.2, 0.2, 0.2, 0.02);
            }
            // Grants an effect for 600 ticks at amplifier 1, not ambient, with particles and icon
            // shown.
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 600, 1, false, true, true));

            // Cancelling with SUCCESS ends the interaction, so later handlers do nothing.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onIronGolemLaunchTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        try {
            // Golem launches advance once per server tick, in the END phase.
            IronGolemMorphHandler.tickLaunches(event.getServer());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onOwnGasEffect(MobEffectEvent.Applicable event) {
        try {
            if (!(event.getEntity() instanceof Player player)) return;
            // A denied result keeps the player's own gas effect from being applied.
            if (DragonSelfBreathGuard.blocksOwnGasEffect(player, event.getEffectInstance())) {
                event.setResult(Event.Result.DENY);
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean isGhostMorph(EntityType<?> type) {
        // Order: null or unknown types are not ghosts, excluded ids never are, listed ids always
        // are, and then any path containing a keyword is. For example, a path my_soul_eater
        // matches soul.
        if (type == null) return false;
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return false;
        String id = key.toString();
        if (NON_GHOST_MORPHS.contains(id)) return false;
        if (GHOST_MORPHS.contains(id)) return true;
        String path = key.m_135815_();
        for (String keyword : GHOST_ID_KEYWORDS) {
            if (path.contains(keyword)) return true;
        }
        return false;
    }

    public static void handleGhostPhasing(Player player) {
        try {
            // For spectators, only the phasing entry is cleared.
            if (player.m_5833_()) {
                resetGhostPhasing(player);
                return;
            }
            // Collision and gravity are turned off, and fall distance is reset on every call.
            player.f_19794_ = true;
            player.m_20242_(true);

            player.m_183634_();

            boolean up = MorphInputState.jumpHeld;
            boolean down = player.m_6144_();
            // Jump alone rises, sneak alone sinks, and both or neither hold the height; horizontal
            // motion is left untouched.
            double vy = 0.0;
            if (up && !down) vy = GHOST_FLY_SPEED;
            else if (down && !up) vy = -GHOST_FLY_SPEED;
            Vec3 m = player.m_20184_();
            player.m_20334_(m.f_82479_, vy, m.f_82481_);

            // Recording the UUID lets resetGhostPhasing restore the flags later.
            GHOST_PHASING.add(player.m_20148_());
        } catch (Throwable ignored) {
        }
    }

    public static void resetGhostPhasing(Player player) {
        if (player == null) return;
        // For spectators the entry is removed without touching the flags.
        if (player.m_5833_()) {
            GHOST_PHASING.remove(player.m_20148_());
            return;
        }
        try {
            // Collision and gravity are restored only when this class had changed them.
            if (GHOST_PHASING.remove(player.m_20148_())) {
                player.f_19794_ = false;
                player.m_20242_(false);
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean isGliderMorph(EntityType<?> type) {
        // Full-id match for two alexsmobs gliders.
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("alexsmobs:sugar_glider") || mobId.equals("alexsmobs:dropbear");
    }

    public static boolean isBurrowerMorph(EntityType<?> type) {
        // One vanilla type plus two namespaced death worms can burrow.
        if (type == EntityType.f_20523_) return true;
        String mobId = ForgeRegistries.ENTITY_TYPES.getKey(type).toString();
        return mobId.equals("iceandfire:deathworm")
                || mobId.equals("alexsmobs:death_worm");
    }

    public static void handleBurrowing(Player player) {
        try {
            // Spectators are left alone.
            if (player.m_5833_()) {
                return;
            }
            // While this abilities flag is set, burrowing is off and collision is restored.
            if (player.m_150110_().f_35937_) {
                player.f_19794_ = false;
                return;
            }
            boolean shifting = player.m_6144_();
            boolean inSolid = player.m_9236_().m_8055_(player.m_20183_())
                    .m_60804_(player.m_9236_(), player.m_20183_());
            Vec3 look = player.m_20154_();
            Vec3 eye = player.m_20299_(1.0F);
            boolean wallAhead = false;
            // Probe up to three short steps along the view direction for a solid block.
            for (int d = 1; d <= 3; d++) {
                // Probes at 0.4, 0.8 and 1.2 blocks ahead of the eye.
                Vec3 p = eye.m_82549_(look.m_82490_(d * 0.4));
                BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
                if (player.m_9236_().m_8055_(pos).m_60804_(player.m_9236_(), pos)) {
                    wallAhead = true;
                    break;
                }
            }
            // Burrowing needs sneaking plus a solid block ahead or at the feet; otherwise
            // collision comes back on this tick.
            boolean burrow = shifting && (wallAhead || inSolid);
            player.f_19794_ = burrow;
            if (burrow) {
                player.m_183634_();
                Vec3 mot = player.m_20184_();
                if (inSolid || wallAhead) {
                    // Horizontal motion drops to 60% and vertical motion is kept at 0.05 or more,
                    // so the player does not sink while digging.
                    player.m_20334_(mot.f_82479_ * 0.6, Math.max(mot.f_82480_, 0.05), mot.f_82481_ * 0.6);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void tickPufferfish(Player player) {
        try {
            // The target level is 2 with a live monster within 4 blocks (distance squared under
            // 16), 1 with any non-player living entity within about 6.5 blocks (squared under 42),
            // and 0 otherwise.
            boolean hostileNear = !player.m_9236_().m_6443_(Monster.class, player.m_20191_().m_82400_(4.0),
                    e -> e.m_6084_() && !e.m_5833_() && e.m_20280_(player) < 16.0).isEmpty();
            boolean anyNear = !player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(6.5),
                    e -> e.m_6084_() && e != player && !(e instanceof Player) && e.m_20280_(player) < 42.0).isEmpty();
            int cur = PUFFER_STATE.getOrDefault(player.m_20148_(), 0);
            int target = hostileNear ? 2 : anyNear ? 1 : 0;
            // Puff state moves one step per tick towards the target.
            if (cur < target) cur = Math.min(target, cur + 1);
            else if (cur > target) cur = Math.max(target, cur - 1);
            // Stored both in this map and in the persistent tag; for example, going from 0 to 2
            // takes two ticks.
            PUFFER_STATE.put(player.m_20148_(), cur);
            player.getPersistentData().m_128405_("morph_puff_state", cur);
            // At level 2, every 20 ticks each living entity within 3 blocks gets an 80-tick effect
            // at amplifier 0.
            if (cur == 2 && player.f_19797_ % 20 == 0) {
                for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(3.0), e -> e.m_6084_() && e != player)) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 0));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static void gusterTornadoPush(Player player) {
        try {
            // Pushes every living non-player within 6 blocks away from a point one block above the
            // player's feet.
            List<LivingEntity> nearby = player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(6.0), e -> e != player && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
            Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
            for (LivingEntity e : nearby) {
                Vec3 away = e.m_20182_().m_82546_(center);
                // Distance is horizontal only.
                double dist = away.m_165924_();
                if (dist < 0.01) {
                    // Entity sits on the center: push it in a random horizontal direction.
                    away = new Vec3(player.m_217043_().m_188500_() - 0.5, 0.0, player.m_217043_().m_188500_() - 0.5);
                    dist = away.m_165924_();
                    if (dist < 0.01) continue;
                }
                // Each target gets 0.5 horizontal speed away from the centre and 0.75 upward, and
                // is marked so the client receives the change.
                Vec3 dir = away.m_82541_();
                e.m_20334_(dir.f_82479_ * 0.5, 0.75, dir.f_82481_ * 0.5);
                e.f_19864_ = true;
            }
        } catch (Exception ignored) {
        }
    }

    static boolean endermanAutoTeleportEnabled(Player player) {
        // The creative-allow config enables it for everyone, spectators included; otherwise
        // creative and spectating players are excluded.
        if (player == null) {
            return false;
        }
        boolean allowInCreative = false;
        try {
            allowInCreative = Config.ENDERMAN_AUTO_TELEPORT_CREATIVE.get();
        } catch (Throwable ignored) {
        }
        if (allowInCreative) {
            return true;
        }
        return !player.m_7500_() && !player.m_5833_();
    }

    /**
     * A teleport candidate. dry is false for a water destination, and distance is the horizontal
     * distance from the player.
     */
    static final class EndermanTarget {
        final Vec3 pos;
        final boolean dry;
        final double distance;

        EndermanTarget(Vec3 pos, boolean dry, double distance) {
            this.pos = pos;
            this.dry = dry;
            this.distance = distance;
        }
    }

    private static boolean endermanTeleportSafe(Player player, boolean allowWaterDestination) {
        // Returns whether the player landed dry. It is false both when no spot was found and when
        // the teleport went into water.
        if (player.m_9236_().f_46443_) {
            return false;
        }
        EndermanTarget target = findEndermanTarget(player, allowWaterDestination);
        if (target == null) {
            return false;
        }
        doEndermanTeleport(player, target.pos);
        return target.dry;
    }

    public static void morphEndermanTeleport(Player player) {
        // Public entry point that does not allow water destinations.
        endermanTeleportSafe(player);
    }

    private static boolean isMutantEndermanMorph(EntityType<?> type) {
        // Needs both the mutantmonsters namespace and the mutant_enderman path.
        if (type == null) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key != null && "mutantmonsters".equals(key.m_135827_()) && "mutant_enderman".equals(key.m_135815_());
    }

    private static void endermanTeleportSafe(Player player) {
        endermanTeleportSafe(player, false);
    }

    private static boolean endermanRainTeleport(Player player) {
        // The rain search runs first; when it finds nothing, the general search without water
        // runs.
        EndermanTarget target = findEndermanRainTarget(player);
        if (target == null) {
            return endermanTeleportSafe(player, false);
        }
        doEndermanTeleport(player, target.pos);
        return target.dry;
    }

    static EndermanTarget findEndermanRainTarget(Player player) {
        if (player == null) {
            return null;
        }
        Level level = player.m_9236_();
        // Defaults to 12 and 32 when the config is unreadable; min is at least 2 and max at least
        // min + 1.
        int min = 12;
        int max = 32;
        try {
            min = Math.max(2, Config.ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE.get());
            max = Math.max(min + 1, Config.ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE.get());
        } catch (Throwable e) {
            // keep the defaults if the config is unavailable
        }
        // While raining, a rain-free spot in the band is tried first, then any dry spot in the
        // band, then the general ring search.
        boolean raining = level.m_46471_();
        EndermanTarget far = scanEndermanDryRing(player, max, min, raining);
        if (far == null) {
            far = scanEndermanDryRing(player, max, min, false);
        }
        if (far != null) {
            return far;
        }
        return findEndermanTarget(player, false);
    }

    // Searches along the given heading, first for covered spots, then for any dry spot.
    private static EndermanTarget rainStepTarget(Player player, double dirX, double dirZ) {
        // Walks along a heading looking for a dry spot, first one under cover and then any dry
        // spot.
        Level level = player.m_9236_();
        int min = 12;
        int max = 32;
        try {
            min = Math.max(2, Config.ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE.get());
            max = Math.max(min + 1, Config.ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE.get());
        } catch (Throwable e) {
            // keep the defaults if the config is unavailable
        }
        // A heading of zero length has no direction and gives null.
        double len = Math.hypot(dirX, dirZ);
        if (len < 0.0001) {
            return null;
        }
        dirX /= len;
        dirZ /= len;
        for (int pass = 0; pass < 2; pass++) {
            boolean covered = pass == 0;
            for (int ring = 0; ring < 5; ring++) {
                // Five distances spread evenly from min to max; for example, 12 to 32 gives 12,
                // 17, 22, 27 and 32.
                double dist = min + (max - min) * (ring / 4.0);
                for (int attempt = 0; attempt < 10; attempt++) {
                    // Each attempt turns the heading by up to ±0.4 radians.
                    double spread = (player.m_217043_().m_188500_() - 0.5) * 0.8;
                    double dx = dirX * Math.cos(spread) - dirZ * Math.sin(spread);
                    double dz = dirX * Math.sin(spread) + dirZ * Math.cos(spread);
                    double x = player.m_20185_() + dx * dist;
                    double z = player.m_20189_() + dz * dist;
                    // Heights from 5 above to 8 below the player are tried, top first, and the
                    // first match is returned at once.
                    for (int dy = 5; dy >= -8; dy--) {
                        BlockPos pos = BlockPos.m_274561_(x, player.m_20186_() + dy, z);
                        if (level.m_46739_(pos) && isEndermanDrySpot(level, pos, covered)
                                && (!covered || isUnderCover(level, pos))) {
                            return new EndermanTarget(new Vec3(x, pos.m_123342_(), z), true,
                                    Math.hypot(x - player.m_20185_(), z - player.m_20189_()));
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean isUnderCover(Level level, BlockPos pos) {
        // A spot is covered when any of the 8 blocks above it has a collision shape, stopping at
        // the first unloaded block; otherwise the sky-visibility check decides.
        for (int i = 1; i <= 8; i++) {
            BlockPos above = pos.m_6630_(i);
            if (!level.m_46739_(above)) {
                break;
            }
            if (!level.m_8055_(above).m_60812_(level, above).m_83281_()) {
                return true;
            }
        }
        return !level.m_45527_(pos);
    }

    private static void doEndermanTeleport(Player player, Vec3 target) {
        Level level = player.m_9236_();
        // Fall distance is reset, so a teleport out of the air deals no fall damage.
        player.m_6021_(target.f_82479_, target.f_82480_, target.f_82481_);
        player.m_5496_(SoundEvents.f_11852_, 1.0F, 1.0F);
        player.m_183634_();
        // Thirty particles within one block sideways and two blocks up from the target.
        for (int i = 0; i < 30; i++) {
            double px = target.f_82479_ + (player.m_217043_().m_188500_() - 0.5) * 2.0;
            double py = target.f_82480_ + player.m_217043_().m_188500_() * 2.0;
            double pz = target.f_82481_ + (player.m_217043_().m_188500_() - 0.5) * 2.0;
            level.m_7106_(ParticleTypes.f_123760_, px, py, pz, (player.m_217043_().m_188500_() - 0.5) * 0.5,
                    (player.m_217043_().m_188500_() - 0.5) * 0.5, (player.m_217043_().m_188500_() - 0.5) * 0.5);
        }
    }

    public static void morphEndermanTeleportTo(Player player, Vec3 target) {
        doEndermanTeleport(player, target);
    }

    static Vec3 findEndermanTeleportTarget(Player player, boolean allowWaterDestination) {
        // Returns only the position, without the dry flag.
        EndermanTarget target = findEndermanTarget(player, allowWaterDestination);
        return target == null ? null : target.pos;
    }

    static EndermanTarget findEndermanTarget(Player player, boolean allowWaterDestination) {
        Level level = player.m_9236_();
        boolean raining = level.m_46471_();
        // The ring count comes from the config, clamped to 1..the array length; the full array is
        // used when the config is unreadable.
        int rings = ENDERMAN_SEARCH_RINGS.length;
        try {
            rings = Math.max(1,
                    Math.min(ENDERMAN_SEARCH_RINGS.length, Config.ENDERMAN_WATER_SEARCH_RINGS.get()));
        } catch (Throwable e) {
            // keep the default if the config is unavailable
        }
        // The dry search runs from the smallest ring outward; while raining, this first pass wants
        // rain-free spots.
        for (int i = 0; i < rings; i++) {
            EndermanTarget dry = scanEndermanDryRing(player, ENDERMAN_SEARCH_RINGS[i], raining);
            if (dry != null) {
                return dry;
            }
        }
        // Rain may leave no rain-free spot, so a second pass accepts any dry one.
        if (raining) {
            for (int i = 0; i < rings; i++) {
                EndermanTarget dry = scanEndermanDryRing(player, ENDERMAN_SEARCH_RINGS[i], false);
                if (dry != null) {
                    return dry;
                }
            }
        }
        // Water spots are used only when the caller allows them, and only after every dry search
        // has failed.
        if (allowWaterDestination) {
            for (int i = 0; i < rings; i++) {
                EndermanTarget water = scanEndermanWaterRing(player, ENDERMAN_SEARCH_RINGS[i]);
                if (water != null) {
                    return water;
                }
            }
        }
        return null;
    }

    private static EndermanTarget scanEndermanDryRing(Player player, double radius, boolean rainFreeOnly) {
        // The inner radius is half the outer one, but at least 3; for example, radius 8 searches
        // 4..8 and radius 48 searches 24..48.
        return scanEndermanDryRing(player, radius, Math.max(3.0, radius * 0.5), rainFreeOnly);
    }

    // Random samples in the ring; returns the dry spot closest to the player.
    private static EndermanTarget scanEndermanDryRing(Player player, double radius, double minRadius,
            boolean rainFreeOnly) {
        // Takes 96 random samples inside the band, at heights from 6 below to 10 above the player
        // clamped into the world; the nearest dry spot wins.
        Level level = player.m_9236_();
        double sx = player.m_20185_();
        double sy = player.m_20186_();
        double sz = player.m_20189_();
        // minR is at least 1 and never beyond the outer radius.
        double minR = Math.max(1.0, Math.min(minRadius, radius));
        EndermanTarget best = null;
        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double dist = minR + player.m_217043_().m_188500_() * (radius - minR);
            double x = sx + Math.cos(angle) * dist;
            double z = sz + Math.sin(angle) * dist;
            double y = sy + (player.m_217043_().m_188500_() * 16.0 - 6.0);
            y = Math.max(level.m_141937_() + 1, Math.min(level.m_151558_() - 2, y));
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (level.m_46739_(pos) && isEndermanDrySpot(level, pos, rainFreeOnly)) {
                double d = Math.hypot(x - sx, z - sz);
                if (best == null || d < best.distance) {
                    best = new EndermanTarget(new Vec3(x, y, z), true, d);
                }
            }
        }
        return best;
    }

    // Two free, fluid-free blocks with solid ground below, optionally out of the rain.
    private static boolean isEndermanDrySpot(Level level, BlockPos pos, boolean rainFreeOnly) {
        // A spot needs free space at it and above it, no fluid in either block, and a collision
        // shape below.
        BlockState at = level.m_8055_(pos);
        BlockState above = level.m_8055_(pos.m_7494_());
        if (!at.m_60812_(level, pos).m_83281_()) {
            return false;
        }
        if (!above.m_60812_(level, pos.m_7494_()).m_83281_()) {
            return false;
        }
        if (at.m_60819_().m_76178_() && above.m_60819_().m_76178_()) {
            BlockPos below = pos.m_7495_();
            if (level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                return false;
            }
            // With rainFreeOnly, a spot where rain falls is refused.
            if (rainFreeOnly && level.m_46758_(pos)) {
                return false;
            }
            return true;
        }
        return false;
    }

    // Picks the water spot nearest to land, then nearest to the player.
    private static EndermanTarget scanEndermanWaterRing(Player player, double radius) {
        // Collects up to 12 distinct water spots that also have water above, from 96 samples in a
        // band starting at max(1.5, 15% of the radius) and within ±3 blocks vertically.
        Level level = player.m_9236_();
        double sx = player.m_20185_();
        double sy = player.m_20186_();
        double sz = player.m_20189_();
        double minR = Math.max(1.5, radius * 0.15);
        List<BlockPos> candidates = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double dist = minR + player.m_217043_().m_188500_() * (radius - minR);
            double x = sx + Math.cos(angle) * dist;
            double z = sz + Math.sin(angle) * dist;
            double y = sy + (player.m_217043_().m_188500_() * 6.0 - 3.0);
            y = Math.max(level.m_141937_() + 1, Math.min(level.m_151558_() - 2, y));
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (level.m_46739_(pos)) {
                BlockState at = level.m_8055_(pos);
                BlockState above = level.m_8055_(pos.m_7494_());
                if (at.m_60812_(level, pos).m_83281_() && at.m_60819_().m_205070_(FluidTags.f_13131_)
                        && above.m_60819_().m_205070_(FluidTags.f_13131_)) {
                    // Positions are deduplicated by their packed long value.
                    long key = pos.m_121878_();
                    if (seen.add(key)) {
                        candidates.add(pos);
                        if (candidates.size() >= 12) {
                            break;
                        }
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        BlockPos chosen = null;
        int bestLand = Integer.MAX_VALUE;
        double bestPlayerDist = Double.MAX_VALUE;
        // The spot fewest blocks from land wins, with ties broken by horizontal distance to the
        // player.
        for (BlockPos candidate : candidates) {
            int land = endermanLandDistance(level, candidate, 20);
            double playerDist = Math.hypot(candidate.m_123341_() + 0.5 - sx, candidate.m_123343_() + 0.5 - sz);
            if (land < bestLand || (land == bestLand && playerDist < bestPlayerDist)) {
                bestLand = land;
                bestPlayerDist = playerDist;
                chosen = candidate;
            }
        }
        if (chosen == null) {
            return null;
        }
        // The result is centred on the block and marked not dry.
        return new EndermanTarget(new Vec3(chosen.m_123341_() + 0.5, chosen.m_123342_(), chosen.m_123343_() + 0.5),
                false, bestPlayerDist);
    }

    static EndermanTarget debugFindWaterTargetOnly(Player player) {
        // Runs only the water search over the configured rings; no teleport happens.
        if (player == null) {
            return null;
        }
        int rings = ENDERMAN_SEARCH_RINGS.length;
        try {
            rings = Math.max(1,
                    Math.min(ENDERMAN_SEARCH_RINGS.length, Config.ENDERMAN_WATER_SEARCH_RINGS.get()));
        } catch (Throwable e) {
            // keep the default if the config is unavailable
        }
        for (int i = 0; i < rings; i++) {
            EndermanTarget water = scanEndermanWaterRing(player, ENDERMAN_SEARCH_RINGS[i]);
            if (water != null) {
                return water;
            }
        }
        return null;
    }

    // Horizontal distance to the nearest solid block with free, dry space above it.
    static int endermanLandDistance(Level level, BlockPos from, int max) {
        // Walks outward in the four horizontal directions, not diagonals, up to max blocks,
        // checking 3 blocks above and below at each step; returns MAX_VALUE when nothing is found.
        for (int d = 1; d <= max; d++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos p = from.m_7918_(dir.m_122429_() * d, dy, dir.m_122431_() * d);
                    // Land is a loaded block with a collision shape and a free, fluid-free block
                    // above it.
                    if (level.m_46739_(p) && !level.m_8055_(p).m_60812_(level, p).m_83281_()) {
                        BlockPos up = p.m_7494_();
                        if (level.m_46739_(up) && level.m_8055_(up).m_60812_(level, up).m_83281_()
                                && level.m_8055_(up).m_60819_().m_76178_()) {
                            return d;
                        }
                    }
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    static void tickEndermanWater(Player player) {
        Level level = player.m_9236_();
        // Server only, and only while the player is alive.
        if (level.f_46443_ || !player.m_6084_()) {
            return;
        }
        // With auto-teleport off every timer is cleared, so turning it on later starts fresh.
        if (!endermanAutoTeleportEnabled(player)) {
            clearEndermanWaterState(player.m_20148_());
            return;
        }
        UUID id = player.m_20148_();
        int now = player.f_19797_;
        boolean inWater = player.m_20072_();
        // With the any-biome config, rain counts wherever it is raining and the sky is visible;
        // otherwise only the game's own rain check applies.
        boolean rainExposed = false;
        try {
            if (Config.ENDERMAN_RAIN_ANY_BIOME.get()) {
                rainExposed = level.m_46471_() && level.m_45527_(player.m_20183_());
            }
        } catch (Throwable e) {
            // treat as not exposed if the config is unavailable
        }
        // Being in water takes precedence over rain.
        boolean inRain = !inWater && (player.m_20070_() || rainExposed);
        if (inWater) {
            int normal = 20;
            int retry = 3;
            try {
                normal = Math.max(1, Config.ENDERMAN_WATER_TELEPORT_INTERVAL.get());
                retry = Math.max(1, Math.min(normal, Config.ENDERMAN_WATER_RETRY_INTERVAL.get()));
            } catch (Throwable e) {
                // keep the defaults if the config is unavailable
            }
            boolean lastDry = ENDERMAN_LAST_DRY.getOrDefault(id, false);
            // After a dry landing the normal interval applies, after a wet or failed one the retry
            // interval; the defaults are 20 and 3 ticks.
            int interval = lastDry ? normal : retry;
            // A tick far in the past, so the first action is not delayed.
            int last = ENDERMAN_WATER_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < interval) {
                return;
            }
            ENDERMAN_WATER_TP_TICK.put(id, now);
            // Writing the rain tick as well keeps rain teleports from firing right after the
            // player leaves water.
            ENDERMAN_RAIN_TP_TICK.put(id, now);
            int lastDmg = ENDERMAN_WATER_DMG_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            // Water damage is dealt at most once per normal interval, even when teleport attempts
            // retry faster.
            if (now - lastDmg >= normal) {
                ENDERMAN_WATER_DMG_TICK.put(id, now);
                float damage = endermanWaterDamageAmount();
                if (damage > 0.0F) {
                    // The marker keeps shouldTripleEndermanDamage from tripling this damage, and
                    // the finally block removes it.
                    ENDERMAN_INTERNAL_WATER_HURT.add(id);
                    try {
                        player.m_6469_(player.m_269291_().m_269063_(), damage);
                    } catch (Throwable e) {
                        // damage is best effort
                    } finally {
                        ENDERMAN_INTERNAL_WATER_HURT.remove(id);
                    }
                    // A player killed by that damage is not teleported.
                    if (!player.m_6084_()) {
                        return;
                    }
                }
            }
            // Water destinations are allowed here, so a hop can land in other water that is closer
            // to land.
            ENDERMAN_LAST_DRY.put(id, endermanTeleportSafe(player, true));
            return;
        }
        if (inRain) {
            boolean enabled = true;
            int interval = 24;
            int retry = 12;
            try {
                enabled = Config.ENDERMAN_RAIN_TELEPORT.get();
                interval = Math.max(1, Config.ENDERMAN_RAIN_TELEPORT_INTERVAL.get());
                retry = Math.max(1, Math.min(interval, Config.ENDERMAN_RAIN_RETRY_INTERVAL.get()));
            } catch (Throwable e) {
                // keep the defaults if the config is unavailable
            }
            // Rain teleports can be turned off while water teleports continue.
            if (!enabled) {
                return;
            }
            // With no record, the last hop counts as dry.
            boolean lastDry = ENDERMAN_LAST_DRY.getOrDefault(id, true);
            int chain = ENDERMAN_RAIN_CHAIN.getOrDefault(id, 0);
            // The retry interval applies only while the last hop failed and the chain is below the
            // cap; for example, at chain 6 with a cap of 6 the normal interval returns.
            int wait = !lastDry && chain < maxRainChain() ? retry : interval;
            int last = ENDERMAN_RAIN_TP_TICK.getOrDefault(id, Integer.MIN_VALUE / 2);
            if (now - last < wait) {
                return;
            }
            ENDERMAN_RAIN_TP_TICK.put(id, now);
            EndermanTarget target = null;
            if (!lastDry) {
                // Keep stepping in one direction; turn 90 degrees when that way is blocked.
                double[] heading = ENDERMAN_RAIN_HEADING.get(id);
                // The first failed hop picks a random heading, and later ones reuse the stored
                // heading.
                if (heading == null) {
                    double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
                    heading = new double[]{Math.cos(angle), Math.sin(angle)};
                }
                target = rainStepTarget(player, heading[0], heading[1]);
                if (target == null) {
                    // Rotating (x, z) to (−z, x) turns the heading by 90 degrees.
                    double nx = -heading[1];
                    double nz = heading[0];
                    target = rainStepTarget(player, nx, nz);
                    heading = new double[]{nx, nz};
                }
                ENDERMAN_RAIN_HEADING.put(id, heading);
            }
            boolean dry;
            // When the heading gives no target, the general rain search runs.
            if (target != null && target.pos != null) {
                doEndermanTeleport(player, target.pos);
                dry = target.dry;
            } else {
                dry = endermanRainTeleport(player);
            }
            ENDERMAN_LAST_DRY.put(id, dry);
            // A dry landing clears the heading and the chain, so the next rain exposure starts
            // fresh.
            if (dry) {
                ENDERMAN_RAIN_HEADING.remove(id);
                ENDERMAN_RAIN_CHAIN.remove(id);
            } else {
                ENDERMAN_RAIN_CHAIN.put(id, chain + 1);
            }
            return;
        }
        // Out of both water and rain, all timers are cleared.
        ENDERMAN_WATER_TP_TICK.remove(id);
        ENDERMAN_RAIN_TP_TICK.remove(id);
        ENDERMAN_LAST_DRY.remove(id);
        ENDERMAN_WATER_DMG_TICK.remove(id);
        ENDERMAN_RAIN_CHAIN.remove(id);
        ENDERMAN_RAIN_HEADING.remove(id);
    }

    static Boolean endermanLastDry(UUID id) {
        // Null when the player has no record.
        return id == null ? null : ENDERMAN_LAST_DRY.get(id);
    }

    static float endermanWaterDamageAmount() {
        // One point of damage when the config is unreadable.
        try {
            return Config.ENDERMAN_WATER_DAMAGE.get().floatValue();
        } catch (Throwable t) {
            return 1.0F;
        }
    }

    static boolean shouldTripleEndermanDamage(Player player, DamageSource source) {
        // Only two damage types are tripled, and never the damage this class deals itself.
        if (player != null && source != null) {
            if (!source.m_276093_(DamageTypes.f_268722_) && !source.m_276093_(DamageTypes.f_268515_)) {
                return false;
            }
            return !ENDERMAN_INTERNAL_WATER_HURT.contains(player.m_20148_());
        }
        return false;
    }

    static void debugMarkInternalWaterHurt(UUID id, boolean marked) {
        // Lets callers set or clear the internal-damage marker directly.
        if (id == null) {
            return;
        }
        if (marked) {
            ENDERMAN_INTERNAL_WATER_HURT.add(id);
        } else {
            ENDERMAN_INTERNAL_WATER_HURT.remove(id);
        }
    }

    static Integer endermanWaterLastAction(UUID id) {
        // Tick of the last water action, or null.
        return id == null ? null : ENDERMAN_WATER_TP_TICK.get(id);
    }

    static Integer endermanRainLastAction(UUID id) {
        return id == null ? null : ENDERMAN_RAIN_TP_TICK.get(id);
    }

    private static void clearEndermanWaterState(UUID id) {
        // Clears every enderman timer, the heading and the internal-damage marker.
        if (id == null) {
            return;
        }
        ENDERMAN_WATER_TP_TICK.remove(id);
        ENDERMAN_RAIN_TP_TICK.remove(id);
        ENDERMAN_LAST_DRY.remove(id);
        ENDERMAN_WATER_DMG_TICK.remove(id);
        ENDERMAN_INTERNAL_WATER_HURT.remove(id);
        ENDERMAN_RAIN_CHAIN.remove(id);
        ENDERMAN_RAIN_HEADING.remove(id);
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Players with a mob morph drop nothing on death; the capability callback clears the whole
        // drop list.
        if (event.getEntity() instanceof Player player) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> clearDropsForMorphed(event, cap));
        }
    }

    @SubscribeEvent
    public static void onLivingHurt_SugarBoost(LivingHurtEvent event) {
        // Sugar healing triggers only for positive damage.
        if (event.getEntity() instanceof Player player) {
            if (event.getAmount() <= 0) return;
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> applySugarHeal(player, cap));
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath_Sound(LivingDeathEvent event) {
        if (event.getEntity() instanceof Player player) {
            // Server only, and skipped when MorphSoundHandler reports that the death sound was
            // already played.
            if (player.m_9236_().f_46443_) return;
            // Skip if the death sound was already played elsewhere.
            if (MorphSoundHandler.consumeDeathSoundServed(player)) return;
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> playCustomDeathSound(player, cap));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHydraRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Both helpers see every item right-click at the highest priority.
        HydraAbilityHelper.onRightClickItem(event);
        TwilightForestAbilityHelper.onRightClickItem(event);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLichShieldHurt(LivingHurtEvent event) {
        // Failures in shield blocking are swallowed.
        try { LichMorphHandler.blockShieldedDamage(event); } catch (Throwable ignored) {}
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLichMeleeBan(LivingHurtEvent event) {
        // Exceptions from the melee check are swallowed.
        try {
            if (LichMorphHandler.blocksMeleeDamage(event)) return;
        } catch (Throwable ignored) {}
    }

    private static void endermiteBlink(Player player) {
        // Server only; the sound and message play even when no spot was found.
        if (player.m_9236_().f_46443_) return;
        endermanTeleportSafe(player);
        player.m_5496_(SoundEvents.f_11853_, 1.0f, 1.4f);
        player.m_5661_(Component.m_237115_("morph.ability.endermite.blink"), true);
    }

    private static void playCustomDeathSound(Player player, IMorphCapability cap) {
        // Volume and pitch default to 1 unless the sound handler supplies its own values.
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == null) return;
        SoundEvent deathSound = MorphSoundHandler.getDeathSound(player);
        if (deathSound == null) return;
        float volume = 1.0f;
        float pitch = 1.0f;
        Float customVol = MorphSoundHandler.getSoundVolume(player);
        Float customPitch = MorphSoundHandler.getSoundPitch(player);
        if (customVol != null) volume = customVol;
        if (customPitch != null) pitch = customPitch;
        player.m_5496_(deathSound, volume, pitch);
    }

    // Players with an active sugar boost heal a little whenever they are hurt.
    private static void applySugarHeal(Player player, IMorphCapability cap) {
        // Heals 4 on each hurt event while the sugar entry exists, whatever its remaining count.
        if(sugarBoostCooldown.containsKey(player.m_20148_())) {
            player.m_5634_(4.0f);
            player.m_5661_(Component.m_237110_("morph.message.ability_sugar_effect", new Object[]{4, 2}),true);
        }
    }

    private static void clearDropsForMorphed(LivingDropsEvent event, IMorphCapability cap) {
        // Clears the drop list for any mob morph.
        if (cap.getCurrentMorph() != null) event.getDrops().clear();
    }

    private static void applyDragonRenderSize(Player player, float[] out, IMorphCapability cap) {
        // Only isIceAndFireDragon morphs have a render size, and the variant's NBT is used only
        // when that variant belongs to the current type.
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !MorphVariant.isIceAndFireDragon(m)) return;
        MorphVariant variant = cap.getCurrentVariant();
        MorphVariant.DragonData dd = MorphVariant.dragonDataAtAge(m,
                variant != null && variant.getType() == m ? variant.getNbtData() : null,
                player.m_9236_());
        if (dd != null && dd.renderSize > 0.0f) out[0] = dd.renderSize;
    }

    private static EntityType currentMorphOf(IMorphCapability cap) {
        return cap.getCurrentMorph();
    }

    private static void tryClawGrab(Player player, PlayerInteractEvent.EntityInteract event, IMorphCapability cap) {
        // Checks, in order, for a grab-capable morph, an empty main hand, and a target that
        // McaSupport does not report as a villager and that is not a menu provider or ownable. The
        // event is cancelled before grabTarget runs, so a refused grab still blocks the
        // interaction.
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !canClawGrab(m)) return;
        if (!player.m_21205_().m_41619_()) return;
        Entity target = event.getTarget();
        if (McaSupport.isMcaVillager(target)) return;
        if (target instanceof MenuProvider) return;
        if (target instanceof OwnableEntity) return; // any tamed pet / summon
        if (isOwnedByPlayer(target, player)) return;
        if (!(target instanceof LivingEntity)) return;
        LivingEntity livingTarget = (LivingEntity) target;
        event.setCanceled(true);
        grabTarget(player, livingTarget);
    }

    private static void applyGrabCapacity(int[] capacity, IMorphCapability cap) {
        // Applies only to grab-capable isIceAndFireDragon morphs; any other morph keeps the
        // caller's value.
        EntityType<?> m = cap.getCurrentMorph();
        if (m == null || !canClawGrab(m)) return;
        if (!MorphVariant.isIceAndFireDragon(m)) return;
        // Ramp from BASE (age 0.35) to BASE+ADULT_BONUS (at CARRY_CAPACITY_ADULT_AGE).
        float age = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
        int base = Config.CARRY_CAPACITY_BASE.get();
        int bonus = Config.CARRY_CAPACITY_ADULT_BONUS.get();
        double adultAge = Config.CARRY_CAPACITY_ADULT_AGE.get();
        // For example, age 0.675, adult age 1.0, base 1 and bonus 2 give t = 0.325 / 0.65 = 0.5
        // and a capacity of 1 + round(1.0) = 2.
        double t = Math.max(0.0, Math.min(1.0, (age - 0.35) / (adultAge - 0.35)));
        capacity[0] = base + (int) Math.round(bonus * t);
    }

    private static void readDragonMorphAndAge(EntityType[] morphOut, float[] age, IMorphCapability cap) {
        // Writes the morph even when it is null; the age stays unchanged when there is no variant.
        morphOut[0] = cap.getCurrentMorph();
        if (cap.getCurrentVariant() != null) age[0] = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
    }

    private static void readDragonAgeFactor(float[] ageFactor, IMorphCapability cap) {
        // Leaves the value unchanged when there is no variant.
        if (cap.getCurrentVariant() != null) ageFactor[0] = MorphVariant.dragonAgeFactor(cap.getCurrentVariant());
    }

    private static void readCarryGrip(CarryCarriers.Grip[] grip, IMorphCapability cap) {
        // Leaves the grip unchanged when no morph is set.
        EntityType<?> m = cap.getCurrentMorph();
        if (m != null) grip[0] = CarryCarriers.grip(m);
    }

    private static void readCarryStyle(CarryCarriers.Style[] style, IMorphCapability cap) {
        // Leaves the style unchanged when no morph is set.
        EntityType<?> m = cap.getCurrentMorph();
        if (m != null) style[0] = CarryCarriers.style(m);
    }

    private static void handleMorphDamageTaken(LivingHurtEvent event, Player player, IMorphCapability cap) {
        // Player morphs and unmorphed players skip every rule here.
        EntityType<?> morphType = cap.getCurrentMorph();
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
        if (playerMorph != null) return;
        if (morphType == null) return;
        // Rules for types that CobblemonSupport recognises run first, and may absorb, survive,
        // nullify or scale the hit before the general rules see it.
        if (CobblemonSupport.isCobblemonType(morphType)) {
            MorphVariant cv = cap.getCurrentVariant();
            String species = cv != null ? CobblemonSupport.speciesIdFromEntityNbt(cv.getNbtData()) : "";
            String cobbleElement = CobblemonSupport.elementFromDamageSource(event.getSource());
            if (CobblemonSupport.absorbsDamage(species, event.getSource())) {
                // Absorbing typings swallow the hit and heal the player by the amount taken.
                event.setCanceled(true);
                player.m_5634_(event.getAmount());
                CobblemonSupport.showImmuneFx(player, cobbleElement);
                return;
            }
            if (CobblemonSupport.shouldSurviveLethal(player, species, event.getAmount())) {
                // Survive the killing blow at 1 HP.
                event.setCanceled(true);
                player.m_21153_(1.0f);
                player.m_5496_(SoundEvents.f_11668_, 0.7f, 1.4f);
                return;
            }
            // A multiplier of 0 or less cancels the hit as an immunity; otherwise, for example,
            // 0.5 halves it and 2 doubles it.
            float mult = CobblemonSupport.damageTakenMultiplier(player, species, event.getSource());
            if (mult <= 0f) {
                event.setCanceled(true);
                CobblemonSupport.showImmuneFx(player, cobbleElement);
                return;
            }
            if (mult != 1f) event.setAmount(event.getAmount() * mult);
        }
        // Fire-immune morphs ignore fire damage unless a belt restriction blocks it.
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && !BeltRestrictions.blocksFire(player)
                && isFireImmune(morphType, cap.getCurrentVariant())) {
            event.setCanceled(true);
            MorphFireVisual.clear(player);
            return;
        }
        // Sand shots, matched by class name, never hurt a guster morph.
        if (isGusterMorph(morphType)
                && event.getSource().m_7640_() != null
                && event.getSource().m_7640_().getClass().getName().contains("SandShot")) {
            event.setCanceled(true);
            return;
        }
        // Burrowers, and ghosts just below, ignore the same damage type.
        if (isBurrowerMorph(morphType) && event.getSource().m_276093_(DamageTypes.f_268612_)) {
            event.setCanceled(true);
            return;
        }
        if (isGhostMorph(morphType) && event.getSource().m_276093_(DamageTypes.f_268612_)) {
            event.setCanceled(true);
            return;
        }
        // Fall-resistant types cancel this damage type and reset the fall distance.
        if (event.getSource().m_276093_(DamageTypes.f_268671_) && hasFallResistance(morphType)) {
            event.setCanceled(true);
            player.m_183634_();
            return;
        }
        // Projectiles are deflected: the hit is cancelled and the player is pushed 0.5 opposite
        // the look direction, with 0.3 upward.
        if (morphType == EntityType.f_217015_ && event.getSource().m_7640_() instanceof Projectile) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("morph.ability.warden.deflect"), true);
            Vec3 knock = player.m_20154_().m_82548_().m_82490_(0.5d);
            player.m_20334_(knock.f_82479_, 0.3d, knock.f_82481_);
            return;
        }
        // Other damage is halved, and with a 30% chance each living entity within 8 blocks gets an
        // effect for 60 ticks.
        if (morphType == EntityType.f_217015_) {
            event.setAmount(event.getAmount() * 0.5f);
            if (player.m_217043_().m_188501_() < 0.3f) {
                List<LivingEntity> nearby = player.m_9236_().m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(8.0d),
                        other -> other != player && other.m_6084_() && !other.m_5833_());
                for (LivingEntity e : nearby) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                }
                player.m_5661_(Component.m_237115_("morph.ability.warden.rage"), true);
            }
        }
        // This type takes half damage and shows the shell message on every hit.
        if (morphType == EntityType.f_20490_) {
            event.setAmount(event.getAmount() * 0.5f);
            player.m_5661_(Component.m_237115_("morph.ability.turtle.shell"), true);
        }

        // A troll in stone state takes 20% of the damage; for example, 10 becomes 2.
        if (morphType != null && isTrollMorph(morphType) && TROLL_STONE_STATE.getOrDefault(player.m_20148_(), false)) {
            event.setAmount(event.getAmount() * 0.2f);
        }
        // Projectiles never hit this type; when auto-teleport is enabled, the player teleports
        // away.
        if (morphType == EntityType.f_20566_ && event.getSource().m_7640_() instanceof Projectile) {
            event.setCanceled(true);
            if (endermanAutoTeleportEnabled(player)) endermanTeleportSafe(player);
            return;
        }
        // Water-type damage is tripled unless it came from tickEndermanWater.
        if (morphType == EntityType.f_20566_ && shouldTripleEndermanDamage(player, event.getSource())) {
            event.setAmount(event.getAmount() * 3f);
        }
        // Fire-immune and magma-walking morphs ignore this damage type unless the belt blocks fire.
        if (event.getSource().m_276093_(DamageTypes.f_268434_)
                && !BeltRestrictions.blocksFire(player)
                && (isFireImmune(morphType) || hasMagmaWalk(morphType))) {
            event.setCanceled(true);
            return;
        }

        // The alexsmobs protections cancel the hit and clear fire for the listed ids.
        handleAlexsMobsProtections(player, morphType, event);

        // This type cancels one damage type and resets the fall distance.
        if (morphType == EntityType.f_20521_ && event.getSource().m_276093_(DamageTypes.f_268671_)) {
            event.setCanceled(true);
            player.m_183634_();
        }
    }

    private static void handleMorphDamageDealt(LivingHurtEvent event, Player attacker, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == EntityType.f_20458_ && event.getEntity() instanceof LivingEntity) {
            // Husk hits debuff the target.
            LivingEntity target = event.getEntity();
            // Two effects: 200 ticks at amplifier 1 and 100 ticks at amplifier 0.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19612_, 200, 1));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
            attacker.m_5661_(Component.m_237115_("morph.ability.husk.weakness"), true);
        }
        // Cobblemon species typing: elemental hit effects and attack multiplier.
        if (morphType != null && CobblemonSupport.isCobblemonType(morphType)) {
            MorphVariant variant = cap.getCurrentVariant();
            String species = variant != null ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData()) : "";
            CobblemonSupport.applyTypeHitEffects(event.getEntity(), species);
            // The species attack multiplier scales the amount when it differs from 1.
            float cobbleBoost = CobblemonSupport.attackPowerMultiplier(attacker, species);
            if (cobbleBoost != 1f) event.setAmount(event.getAmount() * cobbleBoost);
        }
    }

    // A lethal hit while morphed reverts the player instead of killing them and takes the morph away.
    private static void handleMorphLethalDamage(LivingHurtEvent event, Player player, IMorphCapability cap) {
        // Triggers when the final amount reaches the player's current health. The morph is cleared
        // and removed from the unlocked lists, favorites and recents, instead of the player dying.
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == null) return;
        if (event.getAmount() >= player.m_21223_()) {
            event.setCanceled(true);
            // The old variant is saved before clearing, because the watcher packet needs it.
            MorphVariant oldVariant = cap.getCurrentVariant();
            cap.clearMorph();
            // Revert the ghost toggle along with the morph.
            GhostModeTogglePacket.deactivate(player);
            if (morphType != null) {
                cap.removeUnlocked(morphType);
                // Purge unlocked variants of the lost type as well.
                for (MorphVariant v : new ArrayList<>(cap.getUnlockedVariants())) {
                    if (v != null && v.getType() == morphType) cap.removeUnlockedVariant(v);
                }
                if (cap.isFavorite(morphType)) cap.toggleFavorite(morphType);
                MorphMenuScreen.removeRecent(morphType);
            }
            // Attributes and size are reset after the capability is cleared.
            MorphAttributeHandler.clearMorphCompletely(player);
            try { player.m_6210_(); } catch (Throwable ignored) {}
            // Send the cleared state to watchers and to the player explicitly.
            if (player instanceof ServerPlayer sp) {
                // Watchers get a demorph packet when one can be built. The player gets the full
                // state and the updated unlocked lists, and the sent state is recorded.
                SyncMorphPacket watcher = SyncMorphPacket.watcherPacket(
                        sp.m_19879_(), sp.m_20148_(), null, null, null, morphType, oldVariant, null);
                if (watcher != null)
                    NetworkHandler.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> sp), watcher);
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), SyncMorphPacket.currentStatePacket(sp, cap));
                NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                        new SyncUnlockedMorphsPacket(cap.getUnlockedMorphs(), cap.getUnlockedPlayerMorphs(), cap.getUnlockedVariants()));
                CapabilityEvents.markMorphStateSent(sp, cap);
                // Clear the SecurityCraft morph identity mapping.
                SecurityCraftIdentityStore.registerMorphIdentity(sp.m_20148_(), null);
            }
            // Health drops by 2, but never to zero or below; for example, 6 becomes 4 and 1.5
            // becomes 1.
            float newHealth = player.m_21223_() - 2.0f;
            if (newHealth <= 0.0f) newHealth = 1.0f;
            player.m_21153_(newHealth);
            playMorphExitFx(player, morphType);
            // The demorph event is posted after all the state changes.
            MinecraftForge.EVENT_BUS.post(new MorphEvent.Demorph(player));
            player.m_5661_(Component.m_237110_("morph.death.reverted", new Object[]{morphType.m_20676_()}).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static void extinguishFireImmunity(Player firePlayer, LivingAttackEvent event, IMorphCapability cap) {
        // With no morph set, the attack goes through.
        EntityType<?> morphType = cap.getCurrentMorph();
        // Fire-immune morphs ignore the attack unless a belt restriction blocks fire immunity.
        if (morphType != null
                && !BeltRestrictions.blocksFire(firePlayer)
                && isFireImmune(morphType, cap.getCurrentVariant())) {
            event.setCanceled(true);
            MorphFireVisual.clear(firePlayer);
        }
    }

    private static void applyPlayerTickMorph(Player player, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();

        // Runs for every morph, so changing away from ferrous clears the window.
        tickFerrousAttackWindow(player, morphType);

        if (morphType != null) {
            net.minecraft.resources.ResourceLocation morphKey =
                    net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(morphType);
            String morphPath = morphKey == null ? "" : morphKey.m_135815_();
            // Other namespaces tick the mutant handler with an empty path.
            if (morphKey != null && "mutantmonsters".equals(morphKey.m_135827_())) {
                morph.handler.MutantMorphHandler.tick(player, morphKey.m_135815_());
            } else {
                morph.handler.MutantMorphHandler.tick(player, "");
            }
            // The snow golem handler runs only for server players.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                morph.handler.SnowGolemMorphHandler.tick(serverPlayer, morphPath);
            }
            LichMorphHandler.tick(player, morphPath);
        }

        // Without any morph the eye height field is restored; otherwise a change in crouching
        // triggers a size refresh.
        if (morphType == null && playerMorph == null) {
            MorphEyeHeight.restoreFieldIfDirty(player);
        } else {
            boolean crouching = player.m_20089_() == net.minecraft.world.entity.Pose.CROUCHING;
            Boolean last = lastCrouchState.put(player.m_20148_(), crouching);
            if (last == null || last != crouching) {
                try {
                    player.m_6210_();
                } catch (Throwable ignored) {
                }
            }
            // Player morphs keep their own eye height.
            if (playerMorph == null) {
                MorphEyeHeight.applyField(player);
            }
        }

        // Every 2 server ticks, this type breaks the blocks around it.
        if (morphType == EntityType.f_20565_ && !player.m_9236_().f_46443_ && player.f_19797_ % 2 == 0) {
            destroyBlocksAroundDragon(player);
        }

        // Each side counts land ticks in its own map, so the client can read its own counter.
        Map<UUID, Integer> landTicksBySide = player.m_9236_().f_46443_ ? CLIENT_AQUATIC_LAND_TICKS : AQUATIC_LAND_TICKS;
        if (morphType != null && isWaterMob(morphType)) {
            // Air ceiling: 600 ticks for one type, 300 for the rest.
            int maxAir = morphType == EntityType.f_20490_ ? 600 : 300;
            boolean waterLocked = morph.BeltRestrictions.blocksWater(player);
            if (player.m_20069_()) {
                landTicksBySide.remove(player.m_20148_());
                // In water, air is refilled to the ceiling unless a belt rule forbids water.
                if (!waterLocked) {
                    player.m_20301_(maxAir);
                }
            } else if (!player.m_5833_()
                    && !player.m_150110_().f_35937_) {
                // The counter grows by one on each tick spent in this branch, each side in its own
                // map. Entering either other branch, or switching to a non-water morph, removes
                // it, so the next stay restarts at 1.
                int landTicks = landTicksBySide.merge(player.m_20148_(), 1, Integer::sum);
                // Server only: particles every 5 ticks, plus the drying damage.
                if (!player.m_9236_().f_46443_) {
                    if (player.f_19797_ % 5 == 0) {
                        ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_8767_(
                                net.minecraft.core.particles.ParticleTypes.f_123795_,
                                player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                player.m_20186_() + player.m_20192_() * 0.5,
                                player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                3, 0.1, 0.1, 0.1, 0.01);
                    }
                    // After maxAir ticks on land, 2 damage every 20 ticks; with 300, hits land at
                    // ticks 300, 320, 340 and so on.
                    if (landTicks >= maxAir && (landTicks - maxAir) % 20 == 0) {
                        player.m_6469_(player.m_269291_().m_269063_(), 2.0f);
                    }
                }
            } else {
                landTicksBySide.remove(player.m_20148_());
            }
        } else if (morphType != null) {
            landTicksBySide.remove(player.m_20148_());
        }

        if (morphType != null && isSunBurningMob(morphType)) {
            // Rain and thunder both stop the burning.
            boolean isRaining = player.m_9236_().m_46471_() || player.m_9236_().m_46470_();
            long timeOfDay = player.m_9236_().m_46468_() % 24000;
            // Time of day modulo 24000, from 13000 up to 22999, is night; for example, 18000 is
            // night and 6000 is day.
            boolean isNight = timeOfDay >= 13000 && timeOfDay < 23000;
            boolean canBurn = !isNight
                    && player.m_9236_().m_45527_(player.m_20183_())
                    && !isRaining;
            // Every 20 ticks while exposed: 1 damage and 2 seconds of fire. When not exposed, the
            // fire visual is cleared.
            if (canBurn) {
                if (player.f_19797_ % 20 == 0) {
                    player.m_6469_(player.m_269291_().m_269549_(), 1.0f);
                    player.m_20254_(2);
                }
            } else {
                MorphFireVisual.clear(player);
            }
        }

        if (morphType != null && isWaterDamagingMob(morphType)) {
            // Enderman-like morphs skip the in-water damage here because tickEndermanWater handles
            // water.
            boolean endermanLike = (morphType == EntityType.f_20566_
                    || isMutantEndermanMorph(morphType));

            if (!endermanLike && player.m_20069_() && player.f_19797_ % 20 == 0) {
                player.m_6469_(player.m_269291_().m_269063_(), 1.0f);
            } else if (!player.m_9236_().f_46443_
                    && (player.m_9236_().m_46471_() || player.m_9236_().m_46470_())
                    && player.m_9236_().m_45527_(player.m_20183_())
                    && player.f_19797_ % 40 == 0) {
                player.m_6469_(player.m_269291_().m_269063_(), 1.0f);
            }
        }

        if (morphType != null && !player.m_9236_().f_46443_) {
            String morphId = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                    .getKey(morphType).toString();
            // Guster push every 10 server ticks.
            if (morphId.equals("alexsmobs:guster") && player.f_19797_ % 10 == 0) {
                gusterTornadoPush(player);
            }
        }

        // Puffer state runs on the server only.
        if (morphType == EntityType.f_20516_ && !player.m_9236_().f_46443_) {
            tickPufferfish(player);
        }

        if (morphType != null && isBurrowerMorph(morphType)) {
            handleBurrowing(player);
        }

        // Ghost state is reset on every tick that the morph is not a ghost or ghost mode is off.
        if (morphType == null || !isGhostMorph(morphType)
                || !GhostModeTogglePacket.isGhostModeActive(player)) {
            resetGhostPhasing(player);
            GhostModeTogglePacket.deactivate(player);
        }

        // On the server, fire-immune morphs, or ferrous morphs with armor on, clear the fire
        // visual while burning, on fire or in lava.
        if (morphType != null && !player.m_9236_().f_46443_
                && !morph.BeltRestrictions.blocksFire(player)
                && (isFireImmune(morphType, cap.getCurrentVariant()) || ferrousArmorOn(morphType))
                && (player.m_6060_() || player.m_20094_() > 0
                    || player.m_20077_())) {
            MorphFireVisual.clear(player);
        }

        if (morphType != null && isTrollMorph(morphType)) {
            trollSunStone(player);
        }

        // Every 40 server ticks, biomass regen heals 0.5 per level while below max health and adds
        // 0.1 biomass per level up to capacity; for example, level 3 gives 1.5 health and 0.3
        // biomass.
        if (!player.m_9236_().f_46443_ && player.f_19797_ % 40 == 0
                && player instanceof net.minecraft.server.level.ServerPlayer sp) {

            int regenLevel = morph.BiomassHandler.getUpgradeLevel(sp, "biomass_regen");
            if (regenLevel > 0) {
                if (player.m_21223_() < player.m_21233_()) {
                    float healAmount = regenLevel * 0.5f;
                    player.m_5634_(healAmount);
                }
                double currentBiomass = morph.BiomassHandler.getBiomass(sp);
                double maxBiomass = morph.BiomassHandler.getMaxCapacity(sp);
                if (currentBiomass < maxBiomass) {
                    double biomassGain = regenLevel * 0.1;
                    morph.BiomassHandler.setBiomass(sp, Math.min(currentBiomass + biomassGain, maxBiomass));
                }
            }
        }

        // Both enderman types run the water and rain routine.
        if (morphType == EntityType.f_20566_ || isMutantEndermanMorph(morphType)) {
            tickEndermanWater(player);
        }

        // Every 20 ticks on the server the player gets a 60-tick effect, and living entities
        // within 8 blocks get two 60-tick effects; a sound plays every 60 ticks.
        if (morphType == EntityType.f_217015_
                && player.f_19797_ % 20 == 0) {
            if (!player.m_9236_().f_46443_) {
                player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_216964_, 60,
                        0, false, false, false));
                java.util.List<net.minecraft.world.entity.LivingEntity> nearby
                        = player.m_9236_().m_6443_(
                                net.minecraft.world.entity.LivingEntity.class,
                                player.m_20191_().m_82400_(8.0),
                                e -> e != player && e.m_6084_() && !e.m_5833_());
                for (net.minecraft.world.entity.LivingEntity e : nearby) {
                    e.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.f_19610_, 60, 1));
                    try {
                        e.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                                net.minecraft.world.effect.MobEffects.f_216964_, 60, 0));
                    } catch (Exception ignored) {
                    }
                }
            }
            if (!player.m_9236_().f_46443_ && player.f_19797_ % 60 == 0) {
                player.m_5496_(SoundEvents.f_215776_, 0.8f, 0.6f);
            }
        }

        // Night vision for this type.
        if (morphType == EntityType.f_217014_) {
            MorphAbilityHandler.grantNightVision(player);
        }

        // On the server, a morph that cannot grab drops any grab silently, ahead of the later grab
        // handling.
        if (!player.m_9236_().f_46443_ && !canClawGrab(morphType)) {
            releaseDragonGrab(player, false);
        }

        // With no morph, the saved eye height is forgotten, the size is refreshed every 10 server
        // ticks, and the rest of the tick is skipped.
        if (morphType == null && playerMorph == null) {
            MorphEyeHeight.forget(player);
            if (!player.m_9236_().f_46443_ && player.f_19797_ % 10 == 0) {
                try {
                    player.m_6210_();
                } catch (Throwable ignored) {
                }
            }
            return;
        }

        java.util.UUID uuid = player.m_20148_();

        // Boyutları her 10 tick'te bir yenile
        if (player.f_19797_ % 10 == 0) {
            try {
                player.m_6210_();
            } catch (Throwable ignored) {
            }
        }

        // Everything below runs on the server only.
        if (!player.m_9236_().f_46443_) {
            checkSlimeOffspringDespawn(player);

            try {
                SculptorGeomancy.tick(player);
            } catch (Throwable t) {
                LOGGER.warn("[Morph] Sculptor geomancy tick hatasi: {}", t.toString());
            }
            try {
                TwilightForestAbilityHelper.passiveTick(player, morphType);
            } catch (Throwable t) {
                LOGGER.warn("[Morph] Naga pasif tick hatasi: {}", t.toString());
            }

            MorphExplosionAbility.tick(player);

            // Only this type keeps the creeper charge tag; any other morph clears creeper state
            // and the anger counter.
            if (morphType == EntityType.f_20558_) {
                if (MorphCreeperHandler.isCharged(uuid)) {
                    player.getPersistentData().m_128379_("creeper_charged", true);
                }
            } else {
                MorphCreeperHandler.clearPlayer(uuid);
                endermanAngerLevel.remove(uuid);
            }

            if (morphType == EntityType.f_20566_
                    && endermanAngerLevel.containsKey(uuid)) {
                int anger = endermanAngerLevel.get(uuid);
                if (anger > 0) {
                    anger--;
                    endermanAngerLevel.put(uuid, anger);
                    if (anger == 0) {
                        player.getPersistentData().m_128473_("enderman_anger");
                    }
                }
            }

            // Counts down, then removes the entry; for example, a stored 3 becomes 2, 1 and 0 and
            // is removed on the fourth tick, and the sugar heal stays active for all of those
            // ticks.
            if (sugarBoostCooldown.containsKey(uuid)) {
                int cooldown = sugarBoostCooldown.get(uuid);
                if (cooldown > 0) {
                    sugarBoostCooldown.put(uuid, cooldown - 1);
                } else {
                    sugarBoostCooldown.remove(uuid);
                }
            }

            // Edge trigger: fires only when the key is down now and was up on the last tick. The
            // stored press is then cleared, so holding the key does not repeat the ability.
            boolean keyDown = MorphManager.isAbilityKeyPressed(uuid);
            boolean wasDown = abilityKeyLatch.getOrDefault(uuid, false);
            if (keyDown && !wasDown && morphType != null) {
                executeAbility(player, morphType);
                MorphManager.setAbilityKeyPressed(uuid, false);
                keyDown = false;
            }
            abilityKeyLatch.put(uuid, keyDown);

            // Charged berk shots, the hydra hold and the berk sustained abilities tick on every
            // server tick whatever the morph, each given the current type or species.
            tickBerkChargeShot(player, morphType);
            HydraAbilityHelper.holdTick(player, morphType);

            String berkSpecies = null;
            if (morphType != null) {
                var berKey = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(morphType);
                if (berKey != null && "dragonsofberk".equals(berKey.m_135827_())) {
                    berkSpecies = berKey.m_135815_();
                }
            }
            if (!player.m_9236_().f_46443_) {
                FlightmareGlowState.tickServer(player);
                if (berkSpecies != null) {
                    ModdedMobAbilityHelper.berkSustainedAbility(player, berkSpecies);
                    ModdedMobAbilityHelper.berkSpikeVolleyStep(player, berkSpecies);
                } else {
                    ModdedMobAbilityHelper.berkSpikeVolleyStep(player, null);
                }
                BerkMorphState.cloakGuard(player, berkSpecies);
            }

            // Runs for every morph, so switching away ends the breath.
            tickFrostmawBreath(player, morphType);

            // Any non-dragon morph removes the speed bonus and all stream state.
            if (morphType != null && isDragonMorphType(morphType)) {
                tickDragonStream(player, morphType);

            } else {

                removeDragonStreamSpeed(player);
                dragonStreamTicks.remove(uuid);
                dragonStreamWarned.remove(uuid);
                dragonStreamAuto.remove(uuid);
                dragonStreamHit.remove(uuid);
            }

            // The beam channel ticks for every morph.
            AcBeamChannel.tick(player, morphType);

            // The grab is ticked only for claw-capable morphs. Otherwise it is released when no
            // morph is set or when a grab is still live; "released" is shown only for a live grab.
            if (morphType != null && canClawGrab(morphType)) {
                tickDragonGrab(player);
            } else if (morphType == null || hasLiveGrab(player)) {
                releaseDragonGrab(player, hasLiveGrab(player));
            }

            // Wing flaps come every round(30 − 16 × speed factor) ticks, 30 while hovering and 14
            // at full speed, at a volume of 0.35..0.70.
            if (Config.CARRY_WING_SOUNDS.get() && morphType != null && isEagleCarrier(player)
                    && !player.m_20096_() && !player.m_20069_()) {
                double hSpeed = Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
                double vSpeed = Math.abs(player.m_20184_().f_82480_);
                double speedFactor = Math.min(1.0, (hSpeed + vSpeed) / 0.5);

                int flapEvery = (int) Math.round(30 - 16 * speedFactor);
                if (player.f_19797_ % flapEvery == 0) {
                    float volume = 0.35f + (float) speedFactor * 0.35f;
                    float pitch = 0.85f + player.m_217043_().m_188501_() * 0.3f;
                    player.m_5496_(SoundEvents.f_12191_, volume, pitch);
                }
            }

            // Gliding applies while airborne, out of water, not flying and not sneaking.
            if (morphType != null && isGliderMorph(morphType)
                    && !player.m_20096_() && !player.m_20069_()
                    && !player.m_150110_().f_35935_ && !player.m_6144_()) {

                net.minecraft.world.phys.Vec3 look = player.m_20154_();
                net.minecraft.world.phys.Vec3 motion = player.m_20184_();

                // Speed = min(0.55, 1.04 × max(0.15, horizontal) + 0.04); for example, 0.3 gives
                // 0.352. Falling is limited to 0.45 per tick.
                double hSpeed = Math.max(0.15, motion.m_165924_());
                double glideSpeed = Math.min(0.55, hSpeed * 1.04 + 0.04);

                player.m_20334_(look.f_82479_ * glideSpeed, Math.max(motion.f_82480_, -0.45), look.f_82481_ * glideSpeed);

                // Fall distance is capped at 2 while gliding.
                if (player.f_19789_ > 2.0F) {
                    player.f_19789_ = 2.0F;
                }
            }
        }
    }

    private static void applyGhostLivingTick(Player player, IMorphCapability cap) {
        // Applies only to ghost morphs with ghost mode on.
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == null || !isGhostMorph(morphType)) {
            return;
        }
        if (!GhostModeTogglePacket.isGhostModeActive(player)) {
            return;
        }
        // The client steers with jump and sneak; the server only turns off collision, keeps
        // gravity on and resets the fall distance.
        if (player.m_9236_().f_46443_) {
            handleGhostPhasing(player);
        } else {
            player.f_19794_ = true;
            player.m_20242_(false);
            player.m_183634_();
        }
    }

    private static void computeEntitySize(Player player, EntityEvent.Size event, IMorphCapability cap) {
        // A player morph uses a fixed type in place of the capability's morph.
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
        EntityType<?> morphType = playerMorph != null ? EntityType.f_20532_ : cap.getCurrentMorph();
        if (morphType == null) {
            MorphEyeHeight.forget(player);
            return;
        }

        net.minecraft.world.entity.EntityDimensions dimensions;
        float eyeHeight;
        net.minecraft.world.entity.Pose eventPose = event.getPose();
        String sizeSource;

        if (playerMorph != null) {
            // Player morphs take the vanilla size and eye height for the pose.
            dimensions = player.m_6972_(eventPose);
            eyeHeight = player.m_6431_(eventPose, dimensions);
            sizeSource = "player-morph";
        } else {
            net.minecraft.nbt.CompoundTag persist = player.getPersistentData();
            float w = persist.m_128457_("morph_width");
            float h = persist.m_128457_("morph_height");
            float eh = persist.m_128457_("morph_eye_height");

            net.minecraft.resources.ResourceLocation morphKey = morphType != null
                    ? EntityType.m_20613_(morphType) : null;
            var taggedVariant = cap.getCurrentVariant();
            String taggedVariantKey = taggedVariant != null ? taggedVariant.getVariantKey() : "";
            // Stored tags are used only when their type and variant key match the current morph,
            // so tags left by an earlier morph are ignored.
            boolean tagsMatchMorph = morphKey != null
                    && persist.m_128461_("morph_dims_type").equals(morphKey.toString())
                    && persist.m_128461_("morph_dims_variant").equals(taggedVariantKey);

            if (w > 0f && h > 0f && tagsMatchMorph) {
                dimensions = net.minecraft.world.entity.EntityDimensions.m_20395_(w, h);
                // Without a stored eye height, 85% of the tagged height, at least 0.1.
                eyeHeight = eh > 0f ? eh : Math.max(0.1f, h * 0.85f);
                sizeSource = "tags";
            } else {
                var variant = cap.getCurrentVariant();
                boolean variantMatches = variant != null
                        && variant.getType() == morphType;
                net.minecraft.nbt.CompoundTag variantNbt
                        = variantMatches ? variant.getNbtData() : null;
                // Baby variants use the cached baby data.
                boolean isBaby = variantNbt != null && variantNbt.m_128471_("IsBaby");

                float variantScale = variantMatches
                        ? MorphVariant.variantSizeScale(variant) : 1.0f;

                MorphDataCache.MorphData data = isBaby
                        ? MorphDataCache.getBabyData(morphType, player.m_9236_())
                        : MorphDataCache.getData(morphType, player.m_9236_());
                // Without cached data the registry size is used and the method ends there.
                if (data == null) {
                    applyRegistryFallbackSize(event, morphType, variantScale, eventPose);
                    return;
                }

                float realW = data.width * variantScale;
                float realH = data.height * variantScale;

                // Dragon age data replaces the scaled size, and CobblemonSupport variant
                // dimensions then replace both.
                MorphVariant.DragonData dd
                        = MorphVariant.dragonDataAtAge(morphType, variantNbt, player.m_9236_());
                if (dd != null) {
                    realW = dd.width;
                    realH = dd.height;
                }

                if (variantMatches && variantNbt != null
                        && CobblemonSupport.isCobblemonType(morphType)) {
                    net.minecraft.world.entity.EntityDimensions cobbleDims
                            = CobblemonSupport.variantDimensions(variantNbt);
                    if (cobbleDims != null) {
                        realW = cobbleDims.f_20377_;
                        realH = cobbleDims.f_20378_;
                    }
                }

                dimensions = net.minecraft.world.entity.EntityDimensions
                        .m_20395_(realW, realH);

                sizeSource = "data";
                // The raw eye is the cached eye height, or 85% of the height, times the variant
                // scale. Dragon data, or 80% of the height for a CobblemonSupport variant,
                // replaces it.
                float rawEye = (data.eyeHeight > 0f ? data.eyeHeight : data.height * 0.85f)
                        * variantScale;
                if (dd != null) {
                    rawEye = dd.eyeHeight;
                }

                if (variantMatches && variantNbt != null
                        && CobblemonSupport.isCobblemonType(morphType)) {
                    rawEye = realH * 0.8f;
                }
                // The eye is kept at least 0.1 below the top and 0.1 above the ground; for
                // example, height 1.0 with a raw 0.95 gives 0.9.
                float maxEye = Math.max(0.1f, realH - 0.1f);
                eyeHeight = Math.max(0.1f, Math.min(rawEye, maxEye));
            }
        }

        // Every source is capped 0.01 below the top of the box.
        eyeHeight = Math.min(eyeHeight, dimensions.f_20378_ - 0.01f);

        try {
            // A remembered standing eye height overrides the computed one; without one, a stored
            // eye tag for the same type is used.
            float canonical = MorphEyeHeight.standingEyeFor(player);
            if (canonical <= 0f) {
                net.minecraft.nbt.CompoundTag pd = player.getPersistentData();
                float storedEye = pd.m_128457_("morph_eye_height");
                String dimsType = pd.m_128461_("morph_dims_type");
                net.minecraft.resources.ResourceLocation rl = EntityType.m_20613_(morphType);
                if (storedEye > 0f && rl != null && rl.toString().equals(dimsType)) {
                    canonical = storedEye;
                }
            }
            if (canonical > 0f) {
                eyeHeight = Math.max(0.1f, Math.min(canonical, dimensions.f_20378_ - 0.01f));
            }
        } catch (Throwable ignored) {
        }

        if (playerMorph != null) {
            MorphEyeHeight.forget(player);
        } else {
            // Only the first computed eye height is remembered, so later poses do not replace the
            // standing value.
            MorphEyeHeight.rememberIfAbsent(player, eyeHeight);
        }

        // The crouch adjustment comes after the standing value has been stored.
        if (event.getPose() == net.minecraft.world.entity.Pose.CROUCHING) {
            eyeHeight = MorphEyeHeight.poseEyeHeight(net.minecraft.world.entity.Pose.CROUCHING, eyeHeight);
        }

        if (hitboxDebug()) {
            try {
                LOGGER.info("[MorphHitbox] SIZE morph={} pose={} kaynak={} → kutu={}x{} göz={}",
                        EntityType.m_20613_(morphType), eventPose,
                        sizeSource, dimensions.f_20377_, dimensions.f_20378_, eyeHeight);
            } catch (Throwable ignored) {
            }
        }

        // Clip-fit runs last, on the final box; the eye height computed above is passed on
        // unchanged.
        dimensions = clipFitDimensions(player, dimensions, playerMorph != null);
        event.setNewSize(dimensions, true);

        event.setNewEyeHeight(eyeHeight);
    }
}

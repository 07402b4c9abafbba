package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import morph.handler.MutantMorphHandler;
import morph.handler.MutantMorphPolicy;
import morph.handler.VanillaAbilityHandler;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

public class MorphCommonEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, Integer> endermanAngerLevel = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> sugarBoostCooldown = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> abilityKeyLatch = new java.util.concurrent.ConcurrentHashMap<>();
    
    private static final String DRAGON_STREAM_CD = "dragon_breath_stream";
    private static final int DRAGON_STREAM_AUTO_TICKS = 160;
    private static final Map<UUID, Integer> dragonStreamTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamWarned = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamAuto = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> dragonStreamHit = new ConcurrentHashMap<>();
    private static final Map<UUID, java.util.List<net.minecraft.world.entity.Entity>> dragonGrabbed
            = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> releaseResistUntil = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> carriedShakeFx = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> carriedNextStruggle = new ConcurrentHashMap<>();
    /**
     * Read by both grabbed-entity checks to let a carrier's own shake damage through their
     * protection.
     */
    private static boolean shakeDamageInProgress = false;
    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> grabStartTick = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> lastCrouchState = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> AQUATIC_LAND_TICKS = new ConcurrentHashMap<>();
    private static final Set<String> WATER_MOB_IDS = Set.of("alexsmobs:platypus", "alexsmobs:alligator",
            "alexsmobs:crocodile", "alexsmobs:sand_owl", "alexsmobs:giant_squid", "alexsmobs:cachalot_whale",
            "alexsmobs:orca", "alexsmobs:hammerhead_shark", "alexsmobs:flying_fish", "alexsmobs:mudskipper",
            "alexsmobs:terrapin", "alexsmobs:catfish", "alexsmobs:devils_hole_pupfish", "alexsmobs:lobster",
            "alexsmobs:blobfish", "alexsmobs:mantis_shrimp", "alexsmobs:mimic_octopus", "alexsmobs:jellyfish",
            "alexsmobs:comb_jelly", "alexsmobs:anaconda", "alexsmobs:rattlesnake", "alexsmobs:seal",
            "alexsmobs:capybara", "iceandfire:sea_serpent", "iceandfire:siren", "iceandfire:hippocampus",
            "alexscaves:deep_one", "alexscaves:deep_one_knight", "alexscaves:deep_one_mage");
    private static final Map<EntityType<?>, Boolean> WATER_MOB_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> TROLL_STONE_STATE = new ConcurrentHashMap<>();
    private static Field AM_EAGLE_IDLE_FIELD;
    private static final UUID DRAGON_STREAM_SPEED_UUID = UUID.fromString("a3c9f0d2-4e6b-4f8a-9c1d-2e5b7a4f0c31");
    private static final Map<UUID, Integer> frostBreathTicks = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> frostBreathSpawned = new ConcurrentHashMap<>();
    private static final Map<UUID, Entity> frostBreathEntity = new ConcurrentHashMap<>();
    private static final String FROST_BREATH_CD = "frostmaw_breath";
    private static final double BLOCK_USE_REACH = 4.5;
    private static final String FROST_QUAKE_CD = "frostmaw_quake";
    private static final Set<String> MOUTH_GEOMETRY_LOGGED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> FERROUS_ATTACK_UNTIL = new ConcurrentHashMap<>();
    public static final String FERROUS_MORPH_ID = "mowziesmobs:ferrous_wroughtnaut";
    private static final Map<UUID, Integer> GRONCKLE_DIGEST = new ConcurrentHashMap<>();
    private static final Set<String> GHOST_MORPHS = Set.of("minecraft:vex", "minecraft:phantom",
            "iceandfire:ghost", "iceandfire:dread_ghoul", "iceandfire:dread_thrall", "iceandfire:dread_lich",
            "iceandfire:dread_horse", "iceandfire:dread_queen", "alexsmobs:spectre", "alexsmobs:soul_vulture",
            "twilightforest:wraith", "twilightforest:knight_phantom", "deeperdarker:stalker",
            "aquamirae:captain_cornelia");
    private static final String[] GHOST_ID_KEYWORDS = {"ghost", "spectre", "specter", "wraith", "phantom", "spirit",
            "soul", "banshee", "poltergeist", "apparition", "revenant", "wight", "wisp", "haunt", "spook", "shade"};
    private static final Set<String> NON_GHOST_MORPHS = Set.of("minecraft:wither", "minecraft:wither_skull",
            "minecraft:ender_dragon");
    private static final Set<UUID> GHOST_PHASING = ConcurrentHashMap.newKeySet();
    private static final double GHOST_FLY_SPEED = 0.3;
    private static final Map<UUID, Integer> PUFFER_STATE = new ConcurrentHashMap<>();
    private static final double[] ENDERMAN_SEARCH_RINGS = {8.0, 16.0, 32.0, 48.0};
    private static final Map<UUID, Integer> ENDERMAN_WATER_TP_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ENDERMAN_RAIN_TP_TICK = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> ENDERMAN_LAST_DRY = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ENDERMAN_WATER_DMG_TICK = new ConcurrentHashMap<>();
    private static final Set<UUID> ENDERMAN_INTERNAL_WATER_HURT = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> ENDERMAN_RAIN_CHAIN = new ConcurrentHashMap<>();
    private static final Map<UUID, double[]> ENDERMAN_RAIN_HEADING = new ConcurrentHashMap<>();

    private static void swallowDiag_CE(String site, Object about, Throwable t) {
        MorphDiag.swallowCommon(site, about, t);
    }

    @SubscribeEvent
    public static void onEntitySize(EntityEvent.Size event) {
        if (event.getEntity() instanceof Player player) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$onEntitySize$0(player, event, cap));
        }
    }

    private static boolean hitboxDebug() {
        try {
            // The system property alone can enable debugging. If the config value cannot be read,
            // only the property decides.
            return Boolean.getBoolean("morphsofpkg.hitboxDebug") || Config.HITBOX_DEBUG.get();
        } catch (Throwable ignored) {
            return Boolean.getBoolean("morphsofpkg.hitboxDebug");
        }
    }

    private static boolean clipFitEnabled() {
        try {
            // Clip fitting defaults to on when the config value cannot be read.
            return Config.CLIP_FIT.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** Squeezes an oversized morph box toward player size when the full box does not fit where the player stands. */
    private static EntityDimensions clipFitDimensions(Player player, EntityDimensions full, boolean playerMorph) {
        // Only non-player morphs with a known player are squeezed. Every other case keeps the full
        // box.
        if (!playerMorph && player != null) {
            if (!clipFitEnabled()) {
                return full;
            }
            // Boxes no wider than 1.2 and no taller than 2.4 are returned as is, without any
            // collision probing.
            if (full.f_20377_ <= 1.2F && full.f_20378_ <= 2.4F) {
                return full;
            }
            try {
                Level level = player.m_9236_();
                double px = player.m_20185_();
                double py = player.m_20186_();
                double pz = player.m_20189_();
                // The squeeze target is a fixed 0.6 x 1.8 box. Each step interpolates from the
                // full box toward it by the fraction in SQUEEZE_STEPS.
                EntityDimensions floor = EntityDimensions.m_20395_(0.6F, 1.8F);
                // Every squeeze step is probed before choosing, so chooseSqueeze sees the whole
                // free/blocked pattern and not only the first free step.
                boolean[] fits = new boolean[MorphClipFit.SQUEEZE_STEPS.length];
                for (int i = 0; i < fits.length; i++) {
                    double t = MorphClipFit.SQUEEZE_STEPS[i];
                    float w = (float) MorphClipFit.widthAt(full.f_20377_, floor.f_20377_, t);
                    float h = (float) MorphClipFit.heightAt(full.f_20378_, floor.f_20378_, t);
                    fits[i] = level.m_45756_(player, EntityDimensions.m_20395_(w, h).m_20384_(px, py, pz));
                }
                // Step 0 counts as the unsqueezed box. If it is free, the original dimensions
                // object is returned unchanged.
                if (fits[0]) {
                    return full;
                }
                int pick = MorphClipFit.chooseSqueeze(fits);
                double t = MorphClipFit.SQUEEZE_STEPS[pick];
                // The chosen size is computed again here rather than kept from the probe loop, so
                // widthAt and heightAt must give the same result for the same inputs.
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
        // With clip fitting off, the held entity goes exactly to the requested spot with no lift.
        if (!clipFitEnabled()) {
            held.m_6034_(x, y, z);
            return;
        }
        try {
            Level level = player.m_9236_();
            // There is one entry per lift height. chooseHoldStep picks the step, and holdLift
            // supplies the offset actually applied.
            boolean[] free = new boolean[MorphClipFit.HOLD_LIFT_STEPS.length];
            for (int i = 0; i < free.length; i++) {
                double lift = MorphClipFit.HOLD_LIFT_STEPS[i];
                free[i] = level.m_45756_(held, held.m_6972_(held.m_20089_()).m_20384_(x, y + lift, z));
            }
            int step = MorphClipFit.chooseHoldStep(free);
            held.m_6034_(x, y + MorphClipFit.holdLift(step), z);
        } catch (Throwable ignored) {
            // On any failure the held entity is placed at the unlifted spot.
            held.m_6034_(x, y, z);
        }
    }

    private static void applyRegistryFallbackSize(EntityEvent.Size event, EntityType<?> morphType, float variantScale,
            Pose pose) {
        EntityDimensions reg = morphType.m_20680_();
        // A zero or negative variant scale means unset and is treated as 1.0.
        float scale = variantScale > 0.0F ? variantScale : 1.0F;
        EntityDimensions dims = EntityDimensions.m_20395_(reg.f_20377_ * scale, reg.f_20378_ * scale);
        // Eye height is 85% of box height, capped 0.01 below the top and floored at 0.1. For
        // height 2.0 it is 1.7. For height 0.1 it is min(0.085, 0.09) = 0.085, which the floor
        // raises to 0.1.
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
        event.setNewSize(dims, true);
        event.setNewEyeHeight(eye);
    }

    @SubscribeEvent
    public static void onLivingTickGhost(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (player.m_9236_() != null && !player.m_5833_()) {
                try {
                    player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                            .ifPresent(cap -> _lambda$onLivingTickGhost$1(player, cap));
                } catch (Throwable ignored) {
                    // ghost ticking must never break the living tick
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase continues, so each per-player step runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Player player = event.player;
        // These calls run on both logical sides; only the laser and shot-cleanup steps are
        // server-only.
        MutantMorphHandler.releaseStuckInvulnerability(player);
        SirenCharm.tick(player);
        if (!player.m_9236_().f_46443_ && VanillaAbilityHandler.hasActiveLaser(player.m_20148_())) {
            VanillaAbilityHandler.tickGuardianLaser(player);
        }
        // Shot cleanup runs on the server every 40 ticks of the player's own tick counter.
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer spTick && player.f_19797_ % 40 == 0) {
            VanillaAbilityHandler.tickShotCleanup(spTick);
        }
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> _lambda$onPlayerTick$3(player, cap));
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // The rear-armour block is checked first. A blocked attack skips ally, mutant-hit, fire
        // and grab handling, and the fire visual is cleared.
        if (event.getAmount() > 0.0F && event.getEntity() instanceof Player armorPlayer
                && ferrousRearArmorBlocks(armorPlayer, event.getSource())) {
            event.setCanceled(true);
            MorphFireVisual.clear(armorPlayer);
            return;
        }
        // Damage from a mob that has an ally owner is filtered by policy. A victim counts as the
        // owner's pet only when it is tamed and its owner UUID equals the ally owner's.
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
        // onPlayerHit fires for every player-sourced attack, including zero-amount ones and
        // attacks later cancelled by the fire or grab checks.
        if (event.getSource().m_7639_() instanceof Player mutantAttacker) {
            LivingEntity mutantVictim = event.getEntity();
            MutantMorphHandler.onPlayerHit(mutantAttacker, mutantVictim);
        }
        if (event.getAmount() > 0.0F && event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && event.getEntity() instanceof Player firePlayer) {
            firePlayer.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$onLivingAttack$4(firePlayer, event, cap));
            // Returning skips nothing further for this victim, since the grab check below only
            // concerns non-players.
            return;
        }
        LivingEntity victim = event.getEntity();
        // The same grab rule is applied again in onLivingHurt, so damage that reaches the hurt
        // event is filtered a second time.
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
     * Lowest priority with the cancel check means lethal handling only sees damage that no earlier
     * handler cancelled.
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
        // A player's own beam and own breath are cancelled before any other hurt logic. Breath is
        // checked against both the causing and the direct entity.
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
        // A guarded player either has the damage cancelled or has it recorded, and in the second
        // case handling continues.
        if (event.getEntity() instanceof Player trialOwner && SculptorGeomancy.isGuarded(trialOwner)) {
            if (SculptorGeomancy.shouldCancelDamage(trialOwner, event.getSource())) {
                event.setCanceled(true);
                return;
            }
            SculptorGeomancy.onTrialDamaged(trialOwner);
        }
        if (!(event.getEntity() instanceof Player)) {
            LivingEntity victim = event.getEntity();
            if (victim != null && victim.m_6084_()) {
                // Recently released entities take reduced damage for a short while
                Long until = releaseResistUntil.get(victim.m_20148_());
                // Until the stored game time, damage is scaled to 40%, so 10 becomes 4. The entry
                // is removed only when the entity is hurt at or after expiry, so an entity never
                // hurt again keeps its entry.
                if (until != null) {
                    long now = victim.m_9236_().m_46467_();
                    if (now < until) {
                        event.setAmount(event.getAmount() * 0.4F);
                    } else {
                        releaseResistUntil.remove(victim.m_20148_());
                    }
                }
                // The grab check runs after the release scaling, so a grabbed entity that is also
                // resisting still has its damage cancelled unless it is an allowed type.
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
            // Non-player victims never reach the morph capability handling below.
            return;
        }
        Player player = (Player) event.getEntity();
        // The victim's capability handling runs on the server only. Laser interruption runs on
        // both sides and even for zero damage.
        if (!player.m_9236_().f_46443_) {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$onLivingHurt$8(event, player, cap));
        }
        VanillaAbilityHandler.interruptGuardianLaser(player);
        // Zero or negative damage stops here, after the laser has already been interrupted.
        if (event.getAmount() <= 0.0F) {
            return;
        }
        // Rear armour is checked again at the hurt stage, after the victim's capability handling
        // may have changed the amount.
        if (ferrousRearArmorBlocks(player, event.getSource())) {
            event.setCanceled(true);
            return;
        }
        // The attacker's morph adjustments run before the victim's own.
        if (event.getSource().m_7639_() instanceof Player attacker) {
            attacker.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$onLivingHurt$9(event, attacker, cap));
        }
        player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                .ifPresent(cap -> _lambda$onLivingHurt$11(event, player, cap));
    }

    /** Discards this player's slime offspring within 32 blocks whose despawn time has passed. */
    private static void checkSlimeOffspringDespawn(Player player) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        UUID playerUUID = player.m_20148_();
        // The search box grows by 32 blocks in each direction. A slime is discarded only if its
        // owner tag equals this player, its despawn time is at or before the current game time,
        // and it is alive. Slimes without a despawn tag are never discarded here.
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
}

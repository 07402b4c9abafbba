package morph;

import com.mojang.logging.LogUtils;
import morph.handler.MorphCreeperHandler;
import morph.handler.MorphExplosionAbility;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityEvent;

import org.slf4j.Logger;

public class MorphCommonEventHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Per-player countdown in ticks, keyed by UUID. Entries are removed whenever the morph is not
     * f_20558_.
     */
    private static final java.util.Map<java.util.UUID, Integer> endermanAngerLevel
            = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Map<java.util.UUID, Integer> sugarBoostCooldown
            = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Last pressed state seen for each player, used so the ability fires once per press.
     */
    private static final java.util.Map<java.util.UUID, Boolean> abilityKeyLatch
            = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Map<java.util.UUID, Integer> dragonStreamTicks = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Map<java.util.UUID, Boolean> dragonStreamWarned = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Map<java.util.UUID, Boolean> dragonStreamAuto = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Map<java.util.UUID, Boolean> dragonStreamHit = new java.util.concurrent.ConcurrentHashMap<>();

    private static final java.util.Map<java.util.UUID, Boolean> lastCrouchState = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Consecutive ticks a water-mob morph has spent outside the water branch.
     */
    private static final java.util.Map<java.util.UUID, Integer> AQUATIC_LAND_TICKS = new java.util.concurrent.ConcurrentHashMap<>();

    private static void applyPlayerTickMorph(Player player, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();

        tickFerrousAttackWindow(player, morphType);

        if (morphType != null) {
            net.minecraft.resources.ResourceLocation mutantKey =
                    net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(morphType);
            String morphPathName2 = mutantKey == null ? "" : mutantKey.m_135815_();
            if (mutantKey != null && "mutantmonsters".equals(mutantKey.m_135827_())) {
                morph.handler.MutantMorphHandler.tick(player, mutantKey.m_135815_());
            } else {
                morph.handler.MutantMorphHandler.tick(player, "");
            }
            if (player instanceof net.minecraft.server.level.ServerPlayer snowTick) {
                morph.handler.SnowGolemMorphHandler.tick(snowTick, morphPathName2);
            }
            LichMorphHandler.tick(player, morphPathName2);
        }

        if (morphType == null && playerMorph == null) {
            MorphEyeHeight.restoreFieldIfDirty(player);
        } else {
            boolean crouching = player.m_20089_() == net.minecraft.world.entity.Pose.CROUCHING;
            Boolean last = lastCrouchState.put(player.m_20148_(), crouching);
            // A null entry means this is the first tick under a morph, so the size is refreshed
            // then and whenever the pose enters or leaves CROUCHING. Failures are swallowed so the
            // rest of the tick still runs.
            if (last == null || last != crouching) {
                try {
                    player.m_6210_();
                } catch (Throwable ignored) {
                }
            }
            if (playerMorph == null) {
                MorphEyeHeight.applyField(player);
            }
        }

        // Block clearing for f_20565_ runs every other tick, and only where f_46443_ is false.
        if (morphType == EntityType.f_20565_ && !player.m_9236_().f_46443_ && player.f_19797_ % 2 == 0) {
            destroyBlocksAroundDragon(player);
        }

        if (morphType != null && isWaterMob(morphType)) {
            // Air supply and the land-damage threshold share this value: 600 ticks for f_20490_,
            // 300 for every other water mob.
            int maxAir = morphType == EntityType.f_20490_ ? 600 : 300;
            boolean waterLocked = morph.BeltRestrictions.blocksWater(player);
            if (player.m_20069_()) {
                AQUATIC_LAND_TICKS.remove(player.m_20148_());
                if (!waterLocked) {
                    player.m_20301_(maxAir);
                }
            } else if (!player.m_5833_()
                    && !player.m_150110_().f_35937_) {
                // The counter grows by one on each tick spent in this branch, on both sides of the
                // f_46443_ check. Entering either other branch, or switching to a non-water morph,
                // removes it, so the next stay restarts at 1.
                int landTicks = AQUATIC_LAND_TICKS.merge(player.m_20148_(), 1, Integer::sum);
                if (!player.m_9236_().f_46443_) {
                    // Particles spawn every 5 ticks. The ServerLevel cast relies on the f_46443_
                    // check above.
                    if (player.f_19797_ % 5 == 0) {
                        ((net.minecraft.server.level.ServerLevel) player.m_9236_()).m_8767_(
                                net.minecraft.core.particles.ParticleTypes.f_123795_,
                                player.m_20185_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                player.m_20186_() + player.m_20192_() * 0.5,
                                player.m_20189_() + (player.m_217043_().m_188500_() - 0.5) * 0.6,
                                3, 0.1, 0.1, 0.1, 0.01);
                    }
                    // Damage starts once landTicks reaches maxAir and repeats every 20 ticks after
                    // that. With maxAir 300 it hits at 300, 320, 340 and so on, for 2.0 each time;
                    // with 600 it starts at 600.
                    if (landTicks >= maxAir && (landTicks - maxAir) % 20 == 0) {
                        player.m_6469_(player.m_269291_().m_269063_(), 2.0f);
                    }
                }
            } else {
                AQUATIC_LAND_TICKS.remove(player.m_20148_());
            }
        } else if (morphType != null) {
            AQUATIC_LAND_TICKS.remove(player.m_20148_());
        }

        if (morphType != null && isSunBurningMob(morphType)) {
            boolean isRaining = player.m_9236_().m_46471_() || player.m_9236_().m_46470_();
            long timeOfDay = player.m_9236_().m_46468_() % 24000;
            // The day cycle is taken modulo 24000; ticks 13000 to 22999 count as night and the
            // rest as day.
            boolean isNight = timeOfDay >= 13000 && timeOfDay < 23000;
            boolean canBurn = !isNight
                    && player.m_9236_().m_45527_(player.m_20183_())
                    && !isRaining;
            // Burning deals 1.0 and calls m_20254_(2) once every 20 ticks. When the burning
            // conditions fail, only the fire visual is cleared.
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
            boolean endermanLike = (morphType == EntityType.f_20566_
                    || isMutantEndermanMorph(morphType));

            // Enderman-like morphs skip the water-contact branch and fall through to the rain
            // check, which damages at half the rate (every 40 ticks).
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
            String berkey = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                    .getKey(morphType).toString();
            if (berkey.equals("alexsmobs:guster") && player.f_19797_ % 10 == 0) {
                gusterTornadoPush(player);
            }
        }

        if (morphType == EntityType.f_20516_ && !player.m_9236_().f_46443_) {
            tickPufferfish(player);
        }

        if (morphType != null && isBurrowerMorph(morphType)) {
            handleBurrowing(player);
        }

        // This runs every tick unless a ghost morph has ghost mode on, so phasing never outlives
        // the morph or the toggle.
        if (morphType == null || !isGhostMorph(morphType)
                || !GhostModeTogglePacket.isGhostModeActive(player)) {
            resetGhostPhasing(player);
            GhostModeTogglePacket.deactivate(player);
        }

        if (morphType != null && !player.m_9236_().f_46443_) {
            long timeOfDay2 = player.m_9236_().m_46468_() % 24000;
            boolean isDay = timeOfDay2 >= 0 && timeOfDay2 < 13000;
            if (isDay) {
                net.minecraft.world.phys.Vec3 motion = player.m_20184_();
                player.m_20334_(0, motion.f_82480_, 0);
            }
        }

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

        if (!player.m_9236_().f_46443_ && player.f_19797_ % 40 == 0
                && player instanceof net.minecraft.server.level.ServerPlayer sp) {

            int regenLevel = morph.BiomassHandler.getUpgradeLevel(sp, "biomass_regen");
            // Every 40 ticks with upgrade level L, the player heals 0.5 x L while below max
            // health, and biomass grows by 0.1 x L, capped at the maximum. Level 3 gives 1.5
            // health and 0.3 biomass.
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

        if (morphType == EntityType.f_20566_ || isMutantEndermanMorph(morphType)) {
            tickEndermanWater(player);
        }

        if (morphType == EntityType.f_217015_
                && player.f_19797_ % 20 == 0) {
            // The effect lasts 60 ticks and is reapplied every 20, so it never lapses while the
            // morph lasts. Living entities inside the box expanded by 8 get the same refresh, and
            // a failure on their second effect is ignored per entity.
            if (!player.m_9236_().f_46443_) {
                player.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_216964_, 60,
                        0, false, false, false));
                java.util.List<net.minecraft.world.entity.LivingEntity> nearby
                        = player.m_9236_().m_6443_(
                                net.minecraft.world.entity.LivingEntity.class,
                                player.m_20191_().m_82400_(8.0),
                                e -> e.m_6084_() && !e.m_5833_());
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
            // This is nested under the 20-tick check, and 60 is a multiple of 20, so the sound
            // plays on every third pass.
            if (!player.m_9236_().f_46443_ && player.f_19797_ % 60 == 0) {
                player.m_5496_(SoundEvents.f_215776_, 0.8f, 0.6f);
            }
        }

        if (morphType == EntityType.f_217014_) {
            MorphAbilityHandler.grantNightVision(player);
        }

        if (!player.m_9236_().f_46443_ && !canClawGrab(morphType)) {
            releaseDragonGrab(player, false);
        }

        // Players with no morph of either kind stop here. Below this point some morph is set, but
        // morphType can still be null when only a player morph is active.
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

            // The cooldown drops one step per tick. The entry is removed on the tick after it
            // reaches 0, so containsKey stays true for that one tick at 0.
            if (sugarBoostCooldown.containsKey(uuid)) {
                int cooldown = sugarBoostCooldown.get(uuid);
                if (cooldown > 0) {
                    sugarBoostCooldown.put(uuid, cooldown - 1);
                } else {
                    sugarBoostCooldown.remove(uuid);
                }
            }

            boolean keyDown = MorphManager.isAbilityKeyPressed(uuid);
            boolean wasDown = abilityKeyLatch.getOrDefault(uuid, false);
            // The ability fires only when the pressed flag goes from false to true. Clearing the
            // flag and latching false lets the next press fire again, even if no release was seen
            // between the two presses.
            if (keyDown && !wasDown && morphType != null) {
                executeAbility(player, morphType);
                MorphManager.setAbilityKeyPressed(uuid, false);
                keyDown = false;
            }
            abilityKeyLatch.put(uuid, keyDown);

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

            tickFrostmawBreath(player, morphType);

            // All four stream entries are dropped when the morph is not a dragon type, so a later
            // dragon morph starts with fresh stream state.
            if (morphType != null && isDragonMorphType(morphType)) {
                tickDragonStream(player, morphType);

            } else {

                removeDragonStreamSpeed(player);
                dragonStreamTicks.remove(uuid);
                dragonStreamWarned.remove(uuid);
                dragonStreamAuto.remove(uuid);
                dragonStreamHit.remove(uuid);
            }

            AcBeamChannel.tick(player, morphType);

            // The grab is ticked only for claw-capable morphs. Otherwise it is released when no
            // morph is set or when a grab is still live.
            if (morphType != null && canClawGrab(morphType)) {
                tickDragonGrab(player);
            } else if (morphType == null || hasLiveGrab(player)) {
                releaseDragonGrab(player, true);
            }

            if (Config.CARRY_WING_SOUNDS.get() && morphType != null && isEagleCarrier(player)
                    && !player.m_20096_() && !player.m_20069_()) {
                double hSpeed = Math.hypot(player.m_20184_().f_82479_, player.m_20184_().f_82481_);
                double vSpeed = Math.abs(player.m_20184_().f_82480_);
                double speedFactor = Math.min(1.0, (hSpeed + vSpeed) / 0.5);

                // speedFactor maps a combined speed of 0 to 0.5 onto 0 to 1. At rest a flap plays
                // every 30 ticks at volume 0.35; at 0.25 it plays every 22 ticks at about 0.53; at
                // 0.5 or more it plays every 14 ticks at 0.7.
                int flapEvery = (int) Math.round(30 - 16 * speedFactor);
                if (player.f_19797_ % flapEvery == 0) {
                    float volume = 0.35f + (float) speedFactor * 0.35f;
                    float pitch = 0.85f + player.m_217043_().m_188501_() * 0.3f;
                    player.m_5496_(SoundEvents.f_12191_, volume, pitch);
                }
            }

            if (morphType != null && isGliderMorph(morphType)
                    && !player.m_20096_() && !player.m_20069_()
                    && !player.m_150110_().f_35935_ && !player.m_6144_()) {

                net.minecraft.world.phys.Vec3 look = player.m_20154_();
                net.minecraft.world.phys.Vec3 motion = player.m_20184_();

                double hSpeed = Math.max(0.15, motion.m_165924_());
                // hSpeed has a floor of 0.15, and each tick adds 4% plus 0.04, up to a cap of
                // 0.55. For example, 0.15 gives about 0.196 and 0.3 gives 0.352. Descent is held
                // to at most 0.45 per tick.
                double glideSpeed = Math.min(0.55, hSpeed * 1.04 + 0.04);

                player.m_20334_(look.f_82479_ * glideSpeed, Math.max(motion.f_82480_, -0.45), look.f_82481_ * glideSpeed);

                if (player.f_19789_ > 2.0F) {
                    player.f_19789_ = 2.0F;
                }
            }
        }
    }

    private static void applyGhostLivingTick(Player player, IMorphCapability cap) {
        EntityType<?> morphType = cap.getCurrentMorph();
        if (morphType == null || !isGhostMorph(morphType)) {
            return;
        }
        if (!GhostModeTogglePacket.isGhostModeActive(player)) {
            return;
        }
        // This is reached only with a ghost morph and ghost mode on. When f_46443_ is true,
        // handleGhostPhasing runs; otherwise f_19794_ is set and m_20242_(false) and m_183634_ are
        // called every tick.
        if (player.m_9236_().f_46443_) {
            handleGhostPhasing(player);
        } else {
            player.f_19794_ = true;
            player.m_20242_(false);
            player.m_183634_();
        }
    }

    private static void computeEntitySize(Player player, EntityEvent.Size event, IMorphCapability cap) {
        PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
        // With a player morph, morphType becomes f_20532_, so the null return below applies only
        // when neither kind of morph is set.
        EntityType<?> morphType = playerMorph != null ? EntityType.f_20532_ : cap.getCurrentMorph();
        // Returning here leaves the event's size and eye height unchanged.
        if (morphType == null) {
            MorphEyeHeight.forget(player);
            return;
        }

        net.minecraft.world.entity.EntityDimensions dimensions;
        float eyeHeight;
        net.minecraft.world.entity.Pose eventPose = event.getPose();
        String sizeSource;

        if (playerMorph != null) {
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
            // Stored size tags count only when they were written for this same morph type and
            // variant key. Tags left over from an earlier morph fall through to the cached data.
            boolean tagsMatchMorph = morphKey != null
                    && persist.m_128461_("morph_dims_type").equals(morphKey.toString())
                    && persist.m_128461_("morph_dims_variant").equals(taggedVariantKey);

            if (w > 0f && h > 0f && tagsMatchMorph) {
                dimensions = net.minecraft.world.entity.EntityDimensions.m_20395_(w, h);
                // Without a stored eye height, 85% of the height is used, with a minimum of 0.1; a
                // height of 2.0 gives 1.7.
                eyeHeight = eh > 0f ? eh : Math.max(0.1f, h * 0.85f);
                sizeSource = "tags";
            } else {
                var variant = cap.getCurrentVariant();
                // A variant recorded for a different type is ignored, which gives scale 1.0 and no
                // baby flag or variant NBT.
                boolean variantMatches = variant != null
                        && variant.getType() == morphType;
                net.minecraft.nbt.CompoundTag variantNbt
                        = variantMatches ? variant.getNbtData() : null;
                boolean isBaby = variantNbt != null && variantNbt.m_128471_("IsBaby");

                float variantScale = variantMatches
                        ? MorphVariant.variantSizeScale(variant) : 1.0f;

                MorphDataCache.MorphData data = isBaby
                        ? MorphDataCache.getBabyData(morphType, player.m_9236_())
                        : MorphDataCache.getData(morphType, player.m_9236_());
                if (data == null) {
                    // The fallback sets the size by itself. Returning here skips the eye clamp,
                    // canonical eye and clip steps below.
                    applyRegistryFallbackSize(event, morphType, variantScale, eventPose);
                    return;
                }

                float realW = data.width * variantScale;
                float realH = data.height * variantScale;

                // Precedence for the box is: variant-scaled data, then dragon age data, then
                // Cobblemon dimensions. Each one replaces the previous without applying
                // variantScale.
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
                float rawEye = (data.eyeHeight > 0f ? data.eyeHeight : data.height * 0.85f)
                        * variantScale;
                if (dd != null) {
                    rawEye = dd.eyeHeight;
                }

                if (variantMatches && variantNbt != null
                        && CobblemonSupport.isCobblemonType(morphType)) {
                    // The Cobblemon eye is 80% of the final height; a height of 1.0 gives 0.8.
                    rawEye = realH * 0.8f;
                }
                // The eye is held between 0.1 and 0.1 below the top of the box. A height of 0.5
                // allows at most 0.4; below a height of 0.2 the eye is pinned at 0.1.
                float maxEye = Math.max(0.1f, realH - 0.1f);
                eyeHeight = Math.max(0.1f, Math.min(rawEye, maxEye));
            }
        }

        // Every path, including player-morph and tag sizes, ends with the eye at least 0.01 below
        // the top of the box.
        eyeHeight = Math.min(eyeHeight, dimensions.f_20378_ - 0.01f);

        try {
            // A remembered standing eye wins over the computed one, and the stored tag is used
            // only when it belongs to this morph type. Any error leaves the computed value in
            // place.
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
            // The value is stored before the crouch adjustment, so the remembered value stays the
            // standing eye. rememberIfAbsent keeps the first value it sees.
            MorphEyeHeight.rememberIfAbsent(player, eyeHeight);
        }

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

        // The logged values come from before clipFitDimensions, so the debug line can differ from
        // the box actually applied.
        dimensions = clipFitDimensions(player, dimensions, playerMorph != null);
        event.setNewSize(dimensions, true);

        event.setNewEyeHeight(eyeHeight);
    }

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
}

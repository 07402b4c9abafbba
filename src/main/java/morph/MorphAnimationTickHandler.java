package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphAnimationTickHandler {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Entity types that have already logged a tick exception, so each type warns at most once;
     * both catch blocks in tickLivingForAnimation share this set.
     */
    private static final Set<EntityType<?>> warnedTypes = new HashSet<>();
    private static final Map<Integer, Float> prevAttackAnim = new ConcurrentHashMap<>();
    /**
     * The player's swing time as of the last tick, keyed by entity id; it is only written here and
     * read through getPrevSwingTime.
     */
    private static final Map<Integer, Integer> prevSwingTime = new ConcurrentHashMap<>();
    /**
     * Ticks left in the polar bear's forced stand, per player id; each tick the bear stays a polar
     * bear it counts down by one.
     */
    private static final Map<Integer, Integer> polarStandTicks = new ConcurrentHashMap<>();
    /**
     * Whether the current swing has already started a stand, so holding a swing over several ticks
     * arms the countdown only once.
     */
    private static final Map<Integer, Boolean> polarSwingActive = new ConcurrentHashMap<>();
    /**
     * Length of one polar bear stand, in ticks.
     */
    private static final int POLAR_STAND_TICKS = 10;
    /**
     * A null field with its resolved flag set means both name lookups failed, and reads then
     * return 0 for good.
     */
    private static Field walkPosField = null;
    private static boolean walkPosFieldResolved = false;
    private static Field walkSpeedField = null;
    private static boolean walkSpeedFieldResolved = false;
    private static Field walkSpeedOldField = null;
    private static boolean walkSpeedOldFieldResolved = false;

    /**
     * Looks up the field once, on the class of the first entity's f_267362_ object, trying
     * "f_267358_" and then "position"; the result is cached for all later entities, and any
     * failure to read yields 0.
     */
    private static float getWalkPosition(LivingEntity entity) {
        if (!walkPosFieldResolved) {
            try {
                walkPosField = entity.f_267362_.getClass().getDeclaredField("f_267358_");
                walkPosField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                try {
                    walkPosField = entity.f_267362_.getClass().getDeclaredField("position");
                    walkPosField.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                    walkPosField = null;
                    LOGGER.warn("[Morph] WalkAnimationState.position field not found (SRG + mapped fallback failed)");
                }
            }
            walkPosFieldResolved = true;
        }
        // Also covers the case where both lookups failed, so callers never see an exception from a
        // missing field.
        if (walkPosField == null) return 0f;
        try {
            return walkPosField.getFloat(entity.f_267362_);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Only writes once getWalkPosition has resolved the field; each caller passes
     * getWalkPosition's result as the argument, which evaluates the lookup first.
     */
    private static void setWalkPosition(LivingEntity entity, float pos) {
        if (walkPosField == null) return;
        try {
            walkPosField.setFloat(entity.f_267362_, pos);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same lazy, cached lookup as getWalkPosition, trying "f_267371_" and then "speed", but a
     * failed lookup is not logged.
     */
    private static float getWalkSpeed(LivingEntity entity) {
        if (!walkSpeedFieldResolved) {
            try {
                walkSpeedField = entity.f_267362_.getClass().getDeclaredField("f_267371_");
                walkSpeedField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                try {
                    walkSpeedField = entity.f_267362_.getClass().getDeclaredField("speed");
                    walkSpeedField.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                    walkSpeedField = null;
                }
            }
            walkSpeedFieldResolved = true;
        }
        if (walkSpeedField == null) return 0f;
        try {
            return walkSpeedField.getFloat(entity.f_267362_);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * A no-op while the speed field is unresolved or missing; write errors are swallowed so one
     * bad entity does not stop the tick.
     */
    private static void setWalkSpeed(LivingEntity entity, float speed) {
        if (walkSpeedField == null) return;
        try {
            walkSpeedField.setFloat(entity.f_267362_, speed);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same pattern for the previous-speed field, trying "f_267406_" and then "speedOld"; 0 is
     * returned when it cannot be read.
     */
    private static float getWalkSpeedOld(LivingEntity entity) {
        if (!walkSpeedOldFieldResolved) {
            try {
                walkSpeedOldField = entity.f_267362_.getClass().getDeclaredField("f_267406_");
                walkSpeedOldField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                try {
                    walkSpeedOldField = entity.f_267362_.getClass().getDeclaredField("speedOld");
                    walkSpeedOldField.setAccessible(true);
                } catch (NoSuchFieldException ignored) {
                    walkSpeedOldField = null;
                }
            }
            walkSpeedOldFieldResolved = true;
        }
        if (walkSpeedOldField == null) return 0f;
        try {
            return walkSpeedOldField.getFloat(entity.f_267362_);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Like the other setters, it depends on getWalkSpeedOld having resolved the field first.
     */
    private static void setWalkSpeedOld(LivingEntity entity, float speedOld) {
        if (walkSpeedOldField == null) return;
        try {
            walkSpeedOldField.setFloat(entity.f_267362_, speedOld);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the walk position, speed and previous speed from source to target, skipping the copy
     * entirely when the source player passes the flying check and the target is an AzureLib
     * animatable.
     */
    private static void syncWalkAnimation(LivingEntity source, LivingEntity target) {
        if (source instanceof Player flyingPlayer
                && (flyingPlayer.m_150110_().f_35935_ || flyingPlayer.m_21255_())
                && AzureLibAnimationBridge.isAzureAnimatable(target)) {
            return;
        }
        setWalkPosition(target, getWalkPosition(source));
        setWalkSpeed(target, getWalkSpeed(source));
        setWalkSpeedOld(target, getWalkSpeedOld(source));
    }

    private static void syncUseItemRemaining(LivingEntity source, LivingEntity target) {
        MorphUseItemAccess.copyRemaining(source, target);
    }

    /**
     * Errors are logged rather than thrown, so a failure here does not abort the rest of the
     * tick's syncing.
     */
    private static void setSleepingPos(LivingEntity target, BlockPos bedPos) {
        try {
            target.m_21250_(bedPos);
            LOGGER.debug("[Morph] Set sleepingPos to {} for entity type {}", bedPos, target.m_6095_());
        } catch (Exception e) {
            LOGGER.warn("[Morph] Failed to set sleepingPos for entity {}: {}", target.m_6095_(), e.getMessage());
        }
    }

    /**
     * Runs only in the END phase, and skips the tick when mc.f_91073_ is null or mc.m_91104_() is
     * true; each player in the list is handled independently.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        if (mc.m_91104_()) return;

        for (Player player : mc.f_91073_.m_6907_()) {
            int playerId = player.m_19879_();
            // A player without the morph capability is left untouched.
            player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
                // A player morph takes precedence: this branch returns at its end, so the
                // entity-morph path below never runs for such a player.
                if (playerMorph != null) {
                    RenderHandler.FakePlayerMorph fakeMorph = RenderHandler.ensureFakePlayer(player, playerMorph);
                    // If no fake player is available this tick, the player is skipped until a
                    // later tick.
                    if (fakeMorph == null) return;
                    AbstractClientPlayer fakePlayer = fakeMorph.fakePlayer;

                    syncWalkAnimation(player, fakePlayer);

                    // This branch copies the swing and attack values raw, with no smoothing, so
                    // prevAttackAnim stores the player's own value here.
                    fakePlayer.f_20911_ = player.f_20911_;
                    fakePlayer.f_20913_ = player.f_20913_;
                    fakePlayer.f_20912_ = player.f_20912_;
                    fakePlayer.f_20920_ = player.f_20920_;
                    fakePlayer.f_20921_ = player.f_20921_;
                    prevAttackAnim.put(playerId, fakePlayer.f_20921_);
                    prevSwingTime.put(playerId, player.f_20913_);

                    // Sync use item (eating / drinking / blocking)
                    if (player.m_6117_()) {
                        InteractionHand hand = player.m_7655_();
                        ItemStack playerStack = player.m_21120_(hand);
                        ItemStack fakeStack = fakePlayer.m_21120_(hand);
                        boolean sameHand = fakePlayer.m_6117_() && fakePlayer.m_7655_() == hand;
                        boolean sameItem = sameHand && ItemStack.m_41728_(playerStack, fakeStack);
                        if (!sameHand || !sameItem) {
                            fakePlayer.m_21008_(hand, playerStack.m_41777_());
                            fakePlayer.m_6672_(hand);
                        }
                        // Runs every tick while using, including ticks where no restart happened.
                        syncUseItemRemaining(player, fakePlayer);
                    } else if (fakePlayer.m_6117_()) {
                        fakePlayer.m_5810_();
                    }

                    // A fake player takes the player's raw pose, whereas the entity branch asks
                    // RenderHandler.morphRenderPose for one.
                    fakePlayer.m_20124_(player.m_20089_());

                    // The sleeping position is set only while the player both passes m_5803_ and
                    // has a position; otherwise m_21258_ is called every tick.
                    if (player.m_5803_() && player.m_21257_().isPresent()) {
                        setSleepingPos(fakePlayer, player.m_21257_().get());
                    } else {
                        fakePlayer.m_21258_();
                    }

                    fakePlayer.m_20260_(player.m_6144_());
                    fakePlayer.m_6858_(player.m_20142_());
                    fakePlayer.m_20282_(player.m_6069_());
                    fakePlayer.m_6853_(player.m_20096_());

                    fakePlayer.m_8061_(EquipmentSlot.MAINHAND, player.m_21120_(InteractionHand.MAIN_HAND));
                    fakePlayer.m_8061_(EquipmentSlot.OFFHAND, player.m_21120_(InteractionHand.OFF_HAND));
                    ItemStack headItem = player.m_6844_(EquipmentSlot.HEAD);
                    // One specific head item is shown as an empty head slot on the fake player;
                    // every other head item is mirrored.
                    if (headItem.m_41720_() == Items.f_42680_) {
                        fakePlayer.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
                    } else {
                        fakePlayer.m_8061_(EquipmentSlot.HEAD, headItem);
                    }
                    fakePlayer.m_8061_(EquipmentSlot.CHEST, player.m_6844_(EquipmentSlot.CHEST));
                    fakePlayer.m_8061_(EquipmentSlot.LEGS, player.m_6844_(EquipmentSlot.LEGS));
                    fakePlayer.m_8061_(EquipmentSlot.FEET, player.m_6844_(EquipmentSlot.FEET));

                    // m_146867_ runs before the four fields below are copied, so those fields end
                    // up with the player's values whatever m_146867_ sets.
                    fakePlayer.f_19797_ = player.f_19797_;
                    fakePlayer.m_146867_();
                    fakePlayer.f_19859_ = player.f_19859_;
                    fakePlayer.f_19860_ = player.f_19860_;
                    fakePlayer.f_20884_ = player.f_20884_;
                    fakePlayer.f_20886_ = player.f_20886_;
                    return;
                }

                // A player with no entity morph gets no further handling this tick.
                if (cap.getCurrentMorph() == null) return;

                Entity fake = RenderHandler.ensureFakeEntity(player, cap.getCurrentMorph());
                // ensureFakeEntity's result is used only if it is a LivingEntity; null or any
                // other entity ends handling for this player.
                if (!(fake instanceof LivingEntity livingFake)) return;

                EntityType<?> morphType = cap.getCurrentMorph();
                MorphVariant variant = cap.getCurrentVariant();

                // Re-apply variant NBT every tick so entity state stays consistent
                if (variant != null && variant.getType() == morphType) {
                    // Only applied when the stored variant belongs to the current morph type, so a
                    // variant left over from another type is ignored.
                    MorphVariantHandler.applyVariantToEntity(livingFake, morphType, variant.getNbtData());
                }

                // Mirror the player's swing state directly onto the fake
                livingFake.f_20911_ = player.f_20911_;
                livingFake.f_20913_ = player.f_20913_;
                livingFake.f_20912_ = player.f_20912_;

                syncPolarBearStand(player, livingFake);

                // Move attackAnim halfway from the previous tick's value toward
                // the value derived from the player's swingTime.
                if (player.f_20911_ && player.f_20913_ > 0) {
                    // Example: previous value 0.2 and swing time 3 give a target of 3 / 6 = 0.5,
                    // so the new value is 0.2 + (0.5 - 0.2) * 0.5 = 0.35; with no entry, the start
                    // is 0.
                    float prev = prevAttackAnim.getOrDefault(playerId, 0f);
                    float target = player.f_20913_ / 6.0F;
                    livingFake.f_20921_ = prev + (target - prev) * 0.5F;
                } else {
                    livingFake.f_20921_ = 0.0f;
                }
                // Stored before the entity tick, so the map holds this smoothed value even though
                // tickLivingForAnimation later replaces the fake's own value.
                prevAttackAnim.put(playerId, livingFake.f_20921_);
                prevSwingTime.put(playerId, player.f_20913_);

                // Sync use item (eating / drinking / blocking)
                if (player.m_6117_()) {
                    InteractionHand hand = player.m_7655_();
                    ItemStack playerStack = player.m_21120_(hand);
                    ItemStack fakeStack = livingFake.m_21120_(hand);
                    // Same rule as the fake-player branch: restart only on a different hand or an
                    // unequal stack, then copy the remaining count.
                    boolean sameHand = livingFake.m_6117_() && livingFake.m_7655_() == hand;
                    boolean sameItem = sameHand && ItemStack.m_41728_(playerStack, fakeStack);
                    if (!sameHand || !sameItem) {
                        livingFake.m_21008_(hand, playerStack.m_41777_());
                        livingFake.m_6672_(hand);
                    }
                    syncUseItemRemaining(player, livingFake);
                } else if (livingFake.m_6117_()) {
                    livingFake.m_5810_();
                }

                // Sync pose
                livingFake.m_20124_(RenderHandler.morphRenderPose(player));

                // Sync sleeping position
                if (player.m_5803_() && player.m_21257_().isPresent()) {
                    // While the condition fails, m_21258_ is called every tick, including for
                    // entities that were never given a position.
                    setSleepingPos(livingFake, player.m_21257_().get());
                } else {
                    livingFake.m_21258_();
                }

                // Sync sneaking, sprinting, swimming, onGround
                livingFake.m_20260_(player.m_6144_());
                // These four flags are set before the entity tick runs, so the tick sees the
                // player's current states.
                livingFake.m_6858_(player.m_20142_());
                livingFake.m_20282_(player.m_6069_());
                livingFake.m_6853_(player.m_20096_());

                // Camel sitting animation: sneaking = sit down, standing = get up
                if (morphType == EntityType.f_243976_ && livingFake instanceof Camel camelFake) {
                    // Called every tick while the morph is a camel, so the camel follows the sneak
                    // flag without any stored state of its own.
                    if (player.m_6144_()) {
                        camelFake.m_245138_();
                    } else {
                        camelFake.m_246761_();
                    }
                }

                // Tick count is mirrored before the per-type facing adjustment and the entity
                // tick.
                livingFake.f_19797_ = player.f_19797_;

                // Yaw values get the offset added, while pitch values are multiplied by the sign;
                // e.g. with an offset of 180 and a player yaw of 30, the fake's yaw becomes 210,
                // and a sign of -1 turns a pitch of 20 into -20.
                float yawOff = MorphFacing.worldOffset(livingFake);
                float pitchSign = MorphFacing.pitchSign(livingFake);

                livingFake.m_146922_(player.m_146908_() + yawOff);
                livingFake.m_146926_(player.m_146909_() * pitchSign);
                livingFake.f_20883_ = player.f_20883_ + yawOff;
                livingFake.f_20885_ = player.f_20885_ + yawOff;
                livingFake.f_20884_ = player.f_20884_ + yawOff;
                livingFake.f_20886_ = player.f_20886_ + yawOff;
                livingFake.f_19859_ = player.f_19859_ + yawOff;
                livingFake.f_19860_ = player.f_19860_ * pitchSign;
                livingFake.m_146867_();
                boolean neckDrivesYaw = MorphNeck.enabled() && !(livingFake instanceof Player);
                if (neckDrivesYaw) MorphNeck.apply(player, livingFake);

                // Runs before the entity tick so the tick sees the mirrored or default hand items
                // and the player's armor.
                syncMobDefaultEquipment(player, livingFake);
                RenderHandler.syncEndermanCarriedBlock(player, livingFake);

                // Without a variant the species id is the empty string; movement is pushed to the
                // fake before its tick.
                if (CobblemonSupport.isCobblemonType(morphType)) {
                    String cobbleSpecies = variant != null
                            ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData())
                            : "";
                    CobblemonSupport.syncMovementToFake(player, livingFake, cobbleSpecies);
                }

                // The dance handler wraps the tick, with one call before and one after.
                MorphDanceHandler.beforeTick(player, livingFake);
                tickLivingForAnimation(player, livingFake);
                MorphDanceHandler.afterTick(player, livingFake);
                if (neckDrivesYaw) MorphNeck.apply(player, livingFake);

                // Runs after the tick so panic state is set on the ticked entity.
                McaSupport.syncPanic(player, livingFake);

                // Sync water/land state for water animals
                RenderHandler.updateWaterState(player);
                if (livingFake instanceof WaterAnimal) {
                    RenderHandler.applyWaterStateToFake(livingFake, RenderHandler.isWaterState(player.m_20148_()));
                }

                // Pufferfish: step puffState toward a level based on nearby mobs
                if (morphType == EntityType.f_20516_ && livingFake instanceof Pufferfish puf) {
                    // Hostile check: live monsters in the player's box grown by 4.0 that fail
                    // m_5833_ and whose m_20280_ to the player is under 16.0; the second check
                    // looks for any live non-player entity in a 6.5 box under 42.0.
                    boolean hostileNear = !player.m_9236_().m_6443_(Monster.class,
                            player.m_20191_().m_82400_(4.0), e -> e.m_6084_() && !e.m_5833_() && e.m_20280_(player) < 16.0).isEmpty();
                    boolean anyNear = !player.m_9236_().m_6443_(LivingEntity.class,
                            player.m_20191_().m_82400_(6.5), e -> e.m_6084_() && e != player && !(e instanceof Player) && e.m_20280_(player) < 42.0).isEmpty();
                    // Target level: 2 with a hostile near, 1 with any other entity near, 0
                    // otherwise.
                    int target = hostileNear ? 2 : (anyNear ? 1 : 0);
                    // Moves at most one level per tick: going from 0 to target 2 takes two ticks
                    // (0 to 1, then 1 to 2), and dropping back from 2 to 0 also takes two.
                    if (puf.m_29631_() < target) puf.m_29618_(Math.min(target, puf.m_29631_() + 1));
                    else if (puf.m_29631_() > target) puf.m_29618_(Math.max(target, puf.m_29631_() - 1));
                }

                // State animations are synced after the entity tick, with the same empty-species
                // fallback as the movement sync above.
                if (CobblemonSupport.isCobblemonType(morphType)) {
                    String cobbleSpecies = variant != null
                            ? CobblemonSupport.speciesIdFromEntityNbt(variant.getNbtData())
                            : "";
                    CobblemonSupport.syncStateAnimations(player, livingFake, cobbleSpecies);
                }

                // These bridges run in this fixed order after every other step, so each sees the
                // fake as left by the tick and the steps before it.
                ModdedMorphAnimationBridge.onTick(player, livingFake);
                MutantMonsterBridge.onTick(player, livingFake);
                AzureLibAnimationBridge.onTick(player, livingFake);
                AlexsMobsSupport.syncHeadless(player, livingFake);
                MowzieAnimationBridge.onTick(player, livingFake);
                MowzieAnimationBridge.checkPinRan(player, livingFake);
                MowzieAnimationBridge.autoWalkDiagnostics(player, livingFake);
            });
        }
    }

    /**
     * Returns the registry key as a string, or "" when the type is null, unregistered, or the
     * lookup throws anything.
     */
    private static String entityIdOf(EntityType<?> type) {
        if (type == null) return "";
        try {
            ResourceLocation rl = ForgeRegistries.ENTITY_TYPES.getKey(type);
            return rl == null ? "" : rl.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Places the fake at the player, syncs walk and motion, runs the entity's own tick, then
     * overwrites the swing and walk values the tick may have changed. Any throwable is caught,
     * logged once per type, and the tick outcome is always reported to ModdedMorphAnimationBridge.
     */
    private static void tickLivingForAnimation(Player player, LivingEntity livingFake) {
        boolean tickOk = true;
        try {
            // Position is set before the walk sync and motion copy, so the tick starts at the
            // player's location.
            livingFake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());

            // Airborne Mowzie morphs only run their walk cycle when air walking applies
            boolean airborne = MowzieWalkState.isAirborne(player) && MowzieAnimationBridge.isMowzieMorph(livingFake);
            // Air walking is only possible when airborne, so the case "airborne and not air
            // walking" marks the frozen-walk state used below.
            boolean airWalking = airborne && MowzieWalkState.shouldWalkCycle(player);

            // When this is true, the walk speeds are zeroed after the tick instead of taking the
            // player's scaled values.
            boolean azureFlight = (player.m_150110_().f_35935_ || player.m_21255_())
                    && AzureLibAnimationBridge.isAzureAnimatable(livingFake);
            // A frozen-walk Mowzie morph keeps its own walk fields rather than copying the
            // player's.
            if (!(airborne && !airWalking)) syncWalkAnimation(player, livingFake);

            Vec3 playerDelta = player.m_20184_();
            boolean playerMoving = MowzieWalkState.isMoving(playerDelta);
            // Copy the player's motion; keep only the vertical part while standing still
            livingFake.m_20256_(playerMoving ? playerDelta
                    : new Vec3(0.0, playerDelta.f_82480_, 0.0));

            // AI intent is cleared every tick before the tick runs.
            MowzieWalkState.clearAiIntent(livingFake);
            // Hold the movement controller while the morph should stay put
            if (MowzieWalkState.shouldHoldNav(livingFake, player)) {
                MowzieWalkState.holdMovementController(livingFake);
            }
            // Saved before the beam driver and the entity tick, then written back afterwards, so
            // neither can leave its own swing values on the fake.
            int savedSwingTime = player.f_20913_;
            boolean savedSwinging = player.f_20911_;
            float savedAttackAnim = livingFake.f_20921_;
            try {
                // Any failure in the beam driver is swallowed so the entity tick still runs.
                AcBeamClient.drive(livingFake, player);
            } catch (Throwable ignored) {}
            if (airborne && !airWalking) MowzieWalkState.neutralizeApparentMovement(livingFake);

            // Recomputed after the beam driver runs, and passed to begin so end can be paired with
            // it in the finally block.
            boolean holdMovement = MowzieWalkState.shouldHoldNav(livingFake, player);
            MorphHeldStill.begin(livingFake, player.m_20148_(), holdMovement);
            try {
                livingFake.m_8119_();
            } catch (Throwable t) {
                tickOk = false;
                // One warning per entity type, sharing the set with the outer catch; tickOk is
                // still reported as false every time.
                if (!warnedTypes.contains(livingFake.m_6095_())) {
                    LOGGER.warn("[Morph] entity tick exception ({}): {}", livingFake.m_6095_().m_147048_(), t.getMessage());
                    warnedTypes.add(livingFake.m_6095_());
                }
            } finally {
                if (holdMovement) MorphHeldStill.end(livingFake);
            }

            // Runs after the held-still window has ended.
            MorphSlideWatch.tick(player, livingFake);

            // Cobblemon: apply species-specific animation speed scale (time-based)
            if (CobblemonSupport.isCobblemonType(livingFake.m_6095_())) {
                // Species is read from the current variant's NBT, falling back to "" when there is
                // no capability or variant.
                String species = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .map(cap -> {
                            return cap.getCurrentVariant() != null
                                    ? CobblemonSupport.speciesIdFromEntityNbt(cap.getCurrentVariant().getNbtData())
                                    : "";
                        }).orElse("");
                CobblemonSupport.applyAnimationTimeScale(player, livingFake,
                        CobblemonSupport.walkAnimSpeedScale(species));
                CobblemonSupport.playCryOnSpeciesChange(player, species);
            }

            // Hydra: force the breathing state while the ability key is held
            if (livingFake.getClass().getName().contains("EntityHydra")
                    && MorphEventHandler.isAbilityKeyHeld(player.m_20148_())) {
                // Fields are found by public name on the runtime class and only index 0 of each
                // array is set; arrays of the wrong type or length are skipped, and any failure is
                // ignored.
                try {
                    Field fBreath = livingFake.getClass().getField("isBreathing");
                    Object breathArr = fBreath.get(livingFake);
                    if (breathArr instanceof boolean[] breathFlags && breathFlags.length > 0) {
                        breathFlags[0] = true;
                    }
                    Field fProg = livingFake.getClass().getField("breathProgress");
                    Object progArr = fProg.get(livingFake);
                    if (progArr instanceof float[] progress && progress.length > 0) {
                        progress[0] = 1f;
                    }
                    Field fPrev = livingFake.getClass().getField("prevBreathProgress");
                    Object prevArr = fPrev.get(livingFake);
                    if (prevArr instanceof float[] prevProgress && prevProgress.length > 0) {
                        prevProgress[0] = 1f;
                    }
                } catch (Throwable ignored) {}
            }

            // Restore the real player's swing values after the entity tick
            livingFake.f_20913_ = savedSwingTime;
            livingFake.f_20911_ = savedSwinging;
            livingFake.f_20912_ = player.f_20912_;
            // Unlike the smoothed value set before the tick, this is the raw ratio: a swing time
            // of 3 gives 0.5 here.
            if (player.f_20911_ && player.f_20913_ > 0) {
                livingFake.f_20921_ = player.f_20913_ / 6.0F;
            } else {
                livingFake.f_20921_ = 0.0f;
            }

            // --- Walking / running animation speed-up ---
            EntityType<?> walkType = livingFake.m_6095_();
            // The base multiplier per type; Cobblemon species and land pacing both scale it below.
            float walkSpeedMult = AnimationMasterFix.getAnimSpeedMult(walkType);
            float walkPhaseScale = 1f;
            if (CobblemonSupport.isCobblemonType(walkType)) {
                String walkSpecies = player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                        .map(cap -> {
                            return cap.getCurrentVariant() != null
                                    ? CobblemonSupport.speciesIdFromEntityNbt(cap.getCurrentVariant().getNbtData())
                                    : "";
                        }).orElse("");
                // For Cobblemon types the speed gets an extra species multiplier, and the phase
                // scale is replaced by a species value instead of staying 1.
                walkSpeedMult *= CobblemonSupport.animationSpeedMultiplier(walkSpecies);
                walkPhaseScale = CobblemonSupport.walkAnimPhaseScale(walkSpecies);
            }
            // Scale walk speed and phase by the entity's land pacing
            float paceScale = (float) MorphWalkPacing.landWalkScale(entityIdOf(walkType));
            walkSpeedMult *= paceScale;
            walkPhaseScale *= paceScale;

            // Speeds come from the player's walk fields, not from what the fake's tick produced;
            // e.g. a player speed of 0.4 with a multiplier of 1.8 gives 0.72.
            float walkSpeed = getWalkSpeed(player) * walkSpeedMult;
            float walkSpeedOld = getWalkSpeedOld(player) * walkSpeedMult;
            if (!playerMoving) { walkSpeed = 0f; walkSpeedOld = 0f; }
            // Standing still: pin the fake to the player and clear its motion
            if (!playerMoving) {
                // After the tick the stationary fake is pinned back to the player, its motion
                // zeroed, its old position refreshed, and f_19787_ copied into f_19867_.
                livingFake.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                livingFake.m_20334_(0, 0, 0);
                MowzieWalkState.refreshOldPosition(livingFake);
                livingFake.f_19867_ = livingFake.f_19787_;
            }

            // With the AzureLib flight check true, both speeds are zeroed but the walk position is
            // left as it is.
            if (azureFlight) {
                setWalkSpeed(livingFake, 0f);
                setWalkSpeedOld(livingFake, 0f);
            } else if (!(airborne && !airWalking)) {
                // The position is scaled by the phase scale only, while the speeds use the speed
                // multiplier; e.g. a player position of 10 with a phase scale of 1.5 gives 15.
                setWalkPosition(livingFake, getWalkPosition(player) * walkPhaseScale);
                setWalkSpeed(livingFake, walkSpeed);
                setWalkSpeedOld(livingFake, walkSpeedOld);
            }

            // Runs last, after the walk fields are final, and receives the same moving flag used
            // above.
            MorphRabbitHop.apply(livingFake, playerMoving);

        } catch (Throwable t) {
            // Catches anything thrown outside the inner tick try, including from the steps after
            // it, so the caller's per-player lambda keeps going.
            tickOk = false;
            if (!warnedTypes.contains(livingFake.m_6095_())) {
                LOGGER.warn("[Morph] tickLivingForAnimation exception ({}): {}", livingFake.m_6095_().m_147048_(), t.getMessage());
                warnedTypes.add(livingFake.m_6095_());
            }
        }

        // Report whether this tick completed without an exception
        ModdedMorphAnimationBridge.markTickOk(player.m_19879_(), tickOk);
    }

    /**
     * When both of the player's hands are empty, certain mob types get a fixed main-hand item and
     * an empty off hand, and every other type gets empty hands. Otherwise both hands mirror the
     * player, and the four armor slots always do.
     */
    private static void syncMobDefaultEquipment(Player player, LivingEntity livingFake) {
        ItemStack playerMain = player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack playerOff = player.m_21120_(InteractionHand.OFF_HAND);
        EntityType<?> type = livingFake.m_6095_();

        // Guards the type comparisons below; with a null type no slot is changed.
        if (type == null) return;

        // When player hands are empty, apply species-specific default items
        if (playerMain.m_41619_() && playerOff.m_41619_()) {
            // Each branch sets both hands, so an item from an earlier tick never lingers in the
            // off hand.
            if (type == EntityType.f_20524_ || type == EntityType.f_20481_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20497_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42425_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20511_ || type == EntityType.f_20512_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42430_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20513_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else if (type == EntityType.f_20493_) {
                livingFake.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            } else {
                // Types with no default item get empty hands rather than keeping what they held.
                livingFake.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                livingFake.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            }
        } else {
            // If either hand holds anything, both hands take the player's m_41777_ results,
            // including an empty one.
            livingFake.m_8061_(EquipmentSlot.MAINHAND, playerMain.m_41777_());
            livingFake.m_8061_(EquipmentSlot.OFFHAND, playerOff.m_41777_());
        }

        // Armor slots are mirrored whatever the hand state.
        livingFake.m_8061_(EquipmentSlot.HEAD, player.m_6844_(EquipmentSlot.HEAD));
        livingFake.m_8061_(EquipmentSlot.CHEST, player.m_6844_(EquipmentSlot.CHEST));
        livingFake.m_8061_(EquipmentSlot.LEGS, player.m_6844_(EquipmentSlot.LEGS));
        livingFake.m_8061_(EquipmentSlot.FEET, player.m_6844_(EquipmentSlot.FEET));
    }

    /**
     * A new swing arms a stand that lasts POLAR_STAND_TICKS ticks; the same swing cannot re-arm it
     * until the swing flag has dropped for at least one tick.
     */
    private static void syncPolarBearStand(Player player, LivingEntity livingFake) {
        int playerId = player.m_19879_();
        if (livingFake instanceof PolarBear bear) {
            if (player.f_20911_) {
                // Re-arming needs the flag to be false on some tick first, which resets the active
                // entry to false.
                boolean active = polarSwingActive.getOrDefault(playerId, false);
                if (!active) {
                    polarStandTicks.put(playerId, POLAR_STAND_TICKS);
                    polarSwingActive.put(playerId, true);
                }
            } else {
                polarSwingActive.put(playerId, false);
            }

            // Example: the swing starts, the countdown is set to 10, and the bear is held standing
            // for ten ticks (10 down to 1); on the eleventh tick the count is 0 and a standing
            // bear is set back down.
            int remain = polarStandTicks.getOrDefault(playerId, 0);
            if (remain > 0) {
                bear.m_29567_(true);
                polarStandTicks.put(playerId, remain - 1);
            } else if (bear.m_29562_()) {
                bear.m_29567_(false);
            }
        } else {
            // Any non-bear morph drops this player's countdown and swing entries.
            polarStandTicks.remove(playerId);
            polarSwingActive.remove(playerId);
        }
    }

    /**
     * Returns 0 for a player with no stored value, e.g. before the first morphed tick or after
     * clearPlayer.
     */
    public static float getPrevAttackAnim(int playerId) {
        return prevAttackAnim.getOrDefault(playerId, 0f);
    }

    /**
     * Returns 0 when no swing time has been stored for the id.
     */
    public static int getPrevSwingTime(int playerId) {
        return prevSwingTime.getOrDefault(playerId, 0);
    }

    /**
     * Drops every per-id entry this class holds and asks the AzureLib and Cobblemon helpers to
     * clear their per-id state too; a later tick recreates the entries from defaults.
     */
    public static void clearPlayer(int entityId) {
        prevAttackAnim.remove(entityId);
        prevSwingTime.remove(entityId);
        polarStandTicks.remove(entityId);
        polarSwingActive.remove(entityId);
        AzureLibAnimationBridge.clearPlayer(entityId);
        CobblemonSupport.clearAnimScale(entityId);
        CobblemonSupport.clearStateAnimations(entityId);
        CobblemonSupport.clearPassiveTicks(entityId);
    }
}

package morph;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import morph.handler.IronGolemMorphHandler;
import morph.handler.MutantMorphHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class MorphCommonEventHandler {

    private static final Map<UUID, List<Entity>> dragonGrabbed = new ConcurrentHashMap<>();

    private static final Map<UUID, Integer> carriedShakeFx = new ConcurrentHashMap<>();

    private static boolean shakeDamageInProgress = false;

    private static final Map<UUID, Integer> grabGraceUntil = new ConcurrentHashMap<>();

    /**
     * Runs only on the server and only with an empty main hand; the morph must allow claw grabs. A
     * direct ray hit is tried first. The anchor search runs only when nothing blocks the view.
     */
    public static boolean grabFromCrosshair(Player player) {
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
        if (range <= 0.30) {
            return false;
        }

        try {
            Vec3 eye = player.m_20299_(1.0F);
            Vec3 look = player.m_20252_(1.0F);
            double reach = range;
            boolean aimingAtUsableBlock = false;
            HitResult blockHit =
                    player.m_19907_(range, 1.0F, false);
            if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
                Vec3 pickEye = MorphEyePoint.bodyEye(player, 1.0F);
                double blockDist = pickEye.m_82554_(blockHit.m_82450_());
                // A block in the way shortens the entity ray so mobs behind it can't be picked.
                // Example: range 4.0 with a block at 2.5 gives reach 2.25.
                reach = Math.min(reach, blockDist - 0.25);
                try {
                    player.m_21133_(ForgeMod.BLOCK_REACH.get());
                } catch (Throwable ignored) {
                    swallowDiag_CE("kavrama-menzil", "?", ignored);
                }
                double useReach = 0.0;
                if (MorphBlockUsePolicy.isWithinUseReach(blockDist, useReach)) {
                    aimingAtUsableBlock = true;
                }
            }
            // Below 0.30 there is too little room for a grab, whether range or the block cut
            // caused it.
            if (reach <= 0.30) return false;
            Vec3 end = eye.m_82549_(look.m_82490_(reach));
            AABB box = player.m_20191_()
                    .m_82369_(look.m_82490_(reach))
                    .m_82400_(1.0D);
            EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end, box,
                    e -> e instanceof LivingEntity && e != player && e.m_6087_(),
                    reach * reach);
            if (hit != null && hit.m_82443_() instanceof LivingEntity rayHit) {
                return grabTarget(player, rayHit);
            }

            // Aiming at any block stops the anchor search, so a wall never leads to the nearest
            // mob behind it being taken.
            if (aimingAtUsableBlock || blockHit.m_6662_() == HitResult.Type.BLOCK) {
                return false;
            }

            LivingEntity anchored = nearestGrabbableByAnchor(player, morphType, reach);
            if (anchored == null) return false;
            return grabTarget(player, anchored);
        } catch (Throwable ignored) {
            swallowDiag_CE("kavrama-menzil", "?", ignored);
            return false;
        }
    }

    /**
     * Picks the visible, live, pickable, not-yet-grabbed mob closest to one of the morph's hold
     * anchors. Returns null on any failure or when none qualifies.
     */
    private static LivingEntity nearestGrabbableByAnchor(Player player, EntityType<?> morphType,
                                                         double range) {
        if (player == null || morphType == null || !CarryCarriers.canGrab(morphType)) return null;
        try {

            MorphHoldAnchors.Kind kind = anchorKind(player, morphType);

            float renderSize = (kind == MorphHoldAnchors.Kind.DRAGON)
                    ? dragonRenderSize(player) : 0.0F;
            Vec3 base = player.m_20182_();

            // The horizontal look falls back to +Z when looking nearly straight up or down,
            // because normalizing a near-zero vector is unstable.
            Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
            if (lookH.m_82556_() < 1.0e-4) lookH = new Vec3(0.0, 0.0, 1.0);
            lookH = lookH.m_82541_();
            // Horizontal right-hand perpendicular of lookH: (x, z) becomes (-z, x).
            Vec3 right = new Vec3(-lookH.f_82481_, 0.0, lookH.f_82479_);

            boolean airborne = !player.m_20096_();
            LivingEntity best = null;
            double bestDist = Double.MAX_VALUE;

            for (LivingEntity cand : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(range + 1.0),
                    e -> e != player && e.m_6084_() && e.m_6087_()
                            && !isUngrabbable(e) && !isEntityGrabbed(e))) {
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
                // A NaN distance means no anchor can reach this candidate, so it is skipped rather
                // than compared.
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

    /**
     * A HAND grip overrides the carrier style. If either lookup throws, the result falls back to
     * CLAW.
     */
    private static MorphHoldAnchors.Kind anchorKind(Player player, EntityType<?> morphType) {
        try {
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

    /**
     * Damages every held living entity, not only a clicked one, and returns how many hits landed.
     * A configured base damage of zero or less turns punching off.
     */
    public static int punchCarried(Player player) {
        if (player == null || player.m_9236_().f_46443_) {
            return 0;
        }
        List<Entity> heldList = dragonGrabbed.get(player.m_20148_());
        if (heldList == null || heldList.isEmpty()) {
            return 0;
        }
        float base = (float) doubleConf(Config.CARRY_PUNCH_DAMAGE, 4.0);
        if (base <= 0.0F) {
            return 0;
        }
        int hits = 0;
        // Iterates a copy, so changes to the held list during damage handling don't disturb the
        // loop.
        for (Entity held : new ArrayList<>(heldList)) {
            if (!(held instanceof LivingEntity living)) {
                continue;
            }
            if (!living.m_6084_() || living.m_20147_()) {
                continue;
            }
            double sizeFactor = shakeSizeFactor(held);
            // The flag stays set only for the damage call; the finally block clears it even if
            // damage throws.
            shakeDamageInProgress = true;
            try {
                // Damage scales with the held entity's size factor. Example: base 4.0 with factor
                // 0.5 deals 2.0.
                if (living.m_6469_(player.m_9236_().m_269111_().m_269075_(player),
                        (float) (base * sizeFactor))) {
                    // Sets the shake effect counter to 8 only when the damage actually applied.
                    carriedShakeFx.put(held.m_20148_(), 8);
                    hits++;
                }
            } finally {
                shakeDamageInProgress = false;
            }
            // Momentum is cleared even when the hit did nothing, so the held entity stays in
            // place.
            held.m_20256_(Vec3.f_82478_);
        }
        // One sound per punch, and only when at least one hit landed.
        if (hits > 0) {
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12316_, SoundSource.PLAYERS, 0.7F, 1.0F);
        }
        return hits;
    }

    @SubscribeEvent
    public static void onStoneTrollAttack(AttackEntityEvent event) {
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
        List<Entity> heldList = dragonGrabbed.get(player.m_20148_());
        if (heldList == null || heldList.isEmpty()) {
            return;
        }
        if (!heldList.contains(event.getTarget())) {
            return;
        }
        // A normal attack on a held entity is cancelled and becomes a carry punch on all held
        // entities.
        event.setCanceled(true);
        punchCarried(player);
    }

    public static void onCarryAttackPacket(Player player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        punchCarried(player);
    }

    public static void toggleGrab(Player player) {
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
        EntityType<?> type = MorphRuleStore.currentMorph(player);
        return type != null && canClawGrab(type);
    }

    private static boolean hasLiveGrab(Player player) {
        if (player == null) return false;
        List<Entity> held = dragonGrabbed.get(player.m_20148_());
        if (held == null) return false;
        // Drops dead entries, nulls and entries in another level. The map key is removed once the
        // list is empty, so a missing key means no grab.
        held.removeIf(e -> e == null || !e.m_6084_() || e.m_9236_() != player.m_9236_());
        if (held.isEmpty()) {
            dragonGrabbed.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onGrabRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getLevel().f_46443_) {
            return;
        }
        Player player = event.getEntity();
        if (player == null) return;

        // Block clicks grab or drop only while the current morph can grab. The empty-hand click
        // path leaves that check to grabFromCrosshair.
        if (!grabCapableNow(player)) return;
        if (hasLiveGrab(player)) {
            dropGrabbedMob(player);
            return;
        }
        grabFromCrosshair(player);
    }

    @SubscribeEvent
    public static void onEndermanPickupFallback(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_6144_()) return;
        IMorphCapability cap = sp.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
        if (cap == null || cap.getCurrentMorph() == null) return;
        ResourceLocation key =
                ForgeRegistries.ENTITY_TYPES.getKey(cap.getCurrentMorph());
        // Only morphs from the "mutantmonsters" namespace get the fallback pickup.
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
            return rl != null && "mowziesmobs:frostmaw".equals(rl.toString());
        } catch (Throwable ignored) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onFrostmawRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()) return;
        Player player = event.getEntity();
        if (player == null || !isFrostmawMorph(player)) return;

        if (!Config.FROSTMAW_GROUND_QUAKE.get()) return;

        BlockState clicked =
                event.getLevel().m_8055_(event.getPos());
        // Blocks with a non-null provider and the tagged blocks below keep their normal
        // right-click use.
        if (clicked.m_60750_(event.getLevel(), event.getPos()) != null) return;

        if (clicked.m_204336_(BlockTags.f_13103_)
                || clicked.m_204336_(BlockTags.f_13036_)
                || clicked.m_204336_(BlockTags.f_13055_)
                || clicked.m_204336_(BlockTags.f_13093_)
                || clicked.m_204336_(BlockTags.f_13099_)) {
            return;
        }

        if (!MorphAbilityRouting.frostmawGroundQuakeAllowed(
                player.m_6144_(),
                player.m_21205_().m_41619_(),
                player.m_20096_())) {
            return;
        }
        // Cancelled on both sides, so the client also skips the normal use and only marks the
        // animation. Cooldown and the quake itself run on the server.
        event.setCanceled(true);
        if (event.getLevel().f_46443_) {
            ModdedMorphAnimationBridge.markGroundAbility(player.m_19879_());
            return;
        }
        UUID uuid = player.m_20148_();
        if (MorphManager.isAbilityOnCooldown(uuid, "frostmaw_quake")) {
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.cooldown"), true);
            return;
        }
        if (ModdedMobAbilityHelper.frostmawGroundQuake(player)) {
            // The cooldown starts only when the quake actually happened, so a failed quake can be
            // retried at once.
            MorphManager.setAbilityCooldown(uuid, "frostmaw_quake", 3);
            player.m_5661_(Component.m_237115_("morph.ability.frostmaw.quake"), true);
        }
    }

    @SubscribeEvent
    public static void onSculptorRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getLevel().f_46443_) return;
        try {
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
            if (event.getEntity() instanceof Player placer
                    && SculptorGeomancy.blockPlaceDuringTrial(placer)) {
                event.setCanceled(true);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void onSculptorUseInput(Player player, boolean held) {
        try {
            SculptorGeomancy.onUseChanged(player, held);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onSculptorAttackEntity(AttackEntityEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        try {
            SculptorGeomancy.onAttackEntity(event.getEntity());
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onSculptorJump(LivingEvent.LivingJumpEvent event) {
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
            if (SculptorGeomancy.hasDescendGrace(player)) {
                // Resetting the fall distance as well keeps the grace from merely postponing the
                // damage to the next landing.
                event.setCanceled(true);
                player.m_183634_();
            }
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onGrabRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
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

    /**
     * Inside the grace window after a grab, a drop request is ignored. Once the window has passed,
     * the entry is cleared and the release goes ahead.
     */
    public static void dropGrabbedMob(Player player) {
        if (player == null) return;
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
            // The chain is at least 1. If the config can't be read, it falls back to 6.
            return Math.max(1, Config.ENDERMAN_RAIN_MAX_CHAIN.get());
        } catch (Throwable ignored) {
            return 6;
        }
    }

    private static boolean holdInHandStyle() {
        try {
            return Config.CARRY_HOLD_IN_HAND.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    public static void debugTickGrab(Player player) {
        if (player == null || player.m_9236_().f_46443_) return;
        tickDragonGrab(player);
    }

    public static void debugResetGrabGrace(UUID id) {
        if (id == null) return;
        grabGraceUntil.remove(id);
    }

    private static int grabGraceTicks() {
        try {
            // Negative values become 0, meaning no grace. If the config can't be read, it falls
            // back to 10.
            return Math.max(0, Config.CARRY_GRAB_GRACE_TICKS.get());
        } catch (Throwable ignored) {
            return 10;
        }
    }

    private static void tossReleased(Player player, Entity held) {

        Vec3 lookH = new Vec3(player.m_20154_().f_82479_, 0.0, player.m_20154_().f_82481_);
        if (lookH.m_82556_() < 1.0e-4) {
            lookH = new Vec3(0.0, 0.0, 1.0);
        }
        lookH = lookH.m_82541_();
        // Throws the released entity 0.45 along the horizontal look and 0.28 upward. The look
        // falls back to +Z when pitch is near vertical.
        held.m_20334_(lookH.f_82479_ * 0.45, 0.28, lookH.f_82481_ * 0.45);
    }

    public static float dragonRenderSize(Player player) {
        // A one-element array lets the lambda write the result. It stays 0.0 without the
        // capability or on any failure.
        final float[] out = {0.0F};
        try {
            player.getCapability(MorphCapabilityProvider.MORPH_CAP)
                    .ifPresent(cap -> _lambda$dragonRenderSize$25(player, out, cap));
        } catch (Throwable ignored) {
        }
        return out[0];
    }

    private static double anchorScale(MorphHoldAnchors.Anchor anchor) {
        // Only mouth anchors are scaled; a null anchor or any other part uses 1.0.
        return anchor == null || anchor.part() != MorphHoldAnchors.Part.MOUTH
                ? 1.0 : mouthDistance();
    }

    private static double mouthDistance() {
        double v = doubleConf(Config.CARRY_MOUTH_DISTANCE, 1.0);
        // Clamped to [0.4, 1.6]. For example, 2.0 becomes 1.6 and 0.1 becomes 0.4.
        return Math.max(0.4, Math.min(1.6, v));
    }

    private static double mouthFlightStretch() {
        double v = doubleConf(Config.CARRY_MOUTH_FLIGHT_STRETCH, 0.25);
        // Clamped to [0.0, 1.0], with a default of 0.25.
        return Math.max(0.0, Math.min(1.0, v));
    }

}

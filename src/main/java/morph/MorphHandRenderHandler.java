/*
 * Replaces a morphed player's first-person arm with a limb taken from the morph's own model. Forge
 * arm and hand events enter here. The arm handler cancels the vanilla arm, may damp the empty-hand
 * swing, and then picks a path by morph kind. A player morph draws the fake player's arm, and a
 * humanoid mob copies poses into its arm part. Other models go through a part layout and
 * fitToSlot, while GeckoLib or Citadel models go through their bridges. Reflection results are
 * cached per class in static concurrent maps, and each path brackets its pose changes and restores
 * the state it writes on shared fake models.
 */
package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import morph.mixin.FoxModelHandAccessor;
import morph.mixin.HorseModelHandAccessor;
import morph.mixin.ModelPartCubesAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.FoxModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HorseModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the morphed entity's arm instead of the player's own in first person,
 * by drawing the morph model's matching arm part into the arm slot.
 */
public class MorphHandRenderHandler {

    /** Scale applied to the vanilla first-person swing offsets when the main hand is empty. */
    private static final float ARM_SWING_SCALE = 0.35F;

    /** Cached {@code getRenderType(entity, boolean, boolean, boolean)} per renderer class (Optional.empty() = none). */
    private static final Map<Class<?>, Optional<Method>> RENDER_TYPE_METHODS = new ConcurrentHashMap<>();

    /** Full-bright packed light for emissive hand styles. */
    private static final int FULL_BRIGHT = 15728880;
    /**
     * One overlay value passed to every part, cube and bone draw in this class.
     */
    private static final int NO_OVERLAY  = OverlayTexture.f_118083_;

    /** Type/side keys already warned about, so each is logged only once. */
    private static final Set<String> WARNED_FIELDS = ConcurrentHashMap.newKeySet();

    /**
     * Logger for the once-only warnings whose keys are kept in WARNED_FIELDS.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("morphsofpkg/hand");

    // Reflection caches: ModelPart fields per model class, and all instance fields by name per class.
    private static final Map<Class<?>, List<Field>> PART_FIELDS         = new ConcurrentHashMap<>();
    /**
     * Both caches are filled lazily through computeIfAbsent and hold immutable copies, so
     * concurrent readers only ever see a finished list or map.
     */
    private static final Map<Class<?>, Map<String, Field>> PART_FIELD_BY_NAME = new ConcurrentHashMap<>();

    /**
     * Lowest priority: for a morphed player who is not sleeping, a hand cancelled by an earlier handler
     * is shown again.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onRenderHandLowest(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // With no local player, or when m_5833_ is true, the event is left as it is.
        if (player == null || player.m_5833_()) return;
        // Only a player holding a mob morph or a player morph is handled; an absent capability
        // also leaves the event untouched.
        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                boolean morphed = cap.getCurrentMorph() != null || cap.getCurrentPlayerMorph() != null;
                if (!morphed) return;
                MorePlayerModelsBridge.logOnce(player);

                // receiveCanceled = true is what delivers already-cancelled events here, and
                // LOWEST priority lets this undo a cancellation made by any earlier handler,
                // except when m_5803_ is true.
                if (event.isCanceled() && !player.m_5803_()) {
                    event.setCanceled(false);
                }

                // With MorePlayerModels loaded, the eye height is applied once per frame on the main hand.
                if (event.getHand() == InteractionHand.MAIN_HAND && MorePlayerModelsBridge.isLoaded()) {
                    MorphEyeHeight.applyField(player);
                }
        });
    }

    /**
     * Cancels the vanilla arm for any morphed player, then lets the hand-visibility rule stop the
     * draw or hands off to the player-morph or mob path. A player morph takes precedence when both
     * a player morph and a mob type are set.
     */
    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;
        if (player.m_5833_()) return;

        player.getCapability(MorphCapabilityProvider.MORPH_CAP).ifPresent(cap -> {
                PlayerMorphData playerMorph = cap.getCurrentPlayerMorph();
                EntityType<?> morphType     = cap.getCurrentMorph();

                // No morph: original hand rendering
                if (playerMorph == null && morphType == null) return;

                // The player's own arm is never drawn while morphed, even when the morph hand is hidden.
                event.setCanceled(true);

                // The visibility key comes from the mob type whenever one is set, even if a player
                // morph is drawn; the fixed player key applies only when there is no mob type.
                String handKey = morphType == null ? "minecraft:player" : handIdOf(morphType);
                if (!MorphClientRules.handVisible(handKey)) return;

                try {
                    float partialTick = mc.m_91296_();
                    // Damping runs before either draw, so both paths draw into the already
                    // adjusted pose stack.
                    dampFirstPersonSwing(event, player, partialTick);

                    if (playerMorph != null) {
                        renderPlayerMorphArm(event, player, playerMorph, partialTick);
                        return;
                    }

                    // Mob morph
                    Entity fake = RenderHandler.ensureFakeEntity(player, morphType);
                    if (fake instanceof LivingEntity livingFake) {
                        renderMobArm(event, player, livingFake, morphType, partialTick);
                    }
                } catch (Throwable t) {
                    // Logged once per morph key so a failing draw does not flood the log every frame.
                    if (WARNED_FIELDS.add("arm:" + handKey)) {
                        LOGGER.warn("Morph hand render failed for {}", handKey, t);
                    }
                }
        });
    }

    /**
     * Registry id string of the type, or an empty string when the type has no key or the lookup
     * throws; onRenderArm uses it both as the visibility key and as the warning key.
     */
    private static String handIdOf(EntityType<?> type) {
        try {
            var key = ForgeRegistries.ENTITY_TYPES.getKey(type);
            return key == null ? "" : key.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * With an empty main hand swinging, replaces the vanilla first-person swing transform already on the
     * pose stack with one whose swing offsets are scaled by {@link #ARM_SWING_SCALE}.
     */
    private static void dampFirstPersonSwing(RenderArmEvent event, Player player, float partialTick) {
        try {
            // Each early return leaves the pose stack untouched, so a held item, the other arm or
            // an off-hand swing keep the vanilla motion.
            if (!player.m_21205_().m_41619_()) return;
            HumanoidArm arm = event.getArm();
            if (arm != player.m_5737_()) return;
            // A null swinging hand counts as MAIN_HAND.
            InteractionHand swinging = player.f_20912_ != null ? player.f_20912_ : InteractionHand.MAIN_HAND;
            if (swinging != InteractionHand.MAIN_HAND) return;
            float swing = player.m_21324_(partialTick);
            // Near-zero progress skips the matrix work. At exactly zero every swing term is zero,
            // so both matrices would match anyway.
            if (swing <= 1.0e-4F) return;

            Matrix4f actual = firstPersonArmMatrix(arm, swing, 1.0F);
            Matrix4f scaled = firstPersonArmMatrix(arm, swing, ARM_SWING_SCALE);
            // correction = inverse(actual) × scaled: applied after a pose that already ends in the
            // full-strength transform, it cancels that transform and leaves the damped one.
            // Example: with scale 1 both matrices match and the correction is the identity.
            Matrix4f correction = new Matrix4f(actual).invert().mul(scaled);
            PoseStack pose = event.getPoseStack();
            pose.m_252931_(correction);
            // The normal matrix is rebuilt from the corrected position matrix with JOML's
            // normal(), so lighting follows the new orientation.
            Matrix3f normal = new Matrix3f();
            pose.m_85850_().m_252922_().normal(normal);
            pose.m_85850_().m_252943_().set(normal);
        } catch (Throwable ignored) {}
    }

    /** Reimplements vanilla's first-person empty-hand arm transform with the swing offsets scaled. */
    private static Matrix4f firstPersonArmMatrix(HumanoidArm arm, float swing, float scale) {
        // A fresh PoseStack starts from identity, so the returned matrix holds only this transform
        // and can be inverted on its own.
        PoseStack pose = new PoseStack();
        boolean rightHanded = arm != HumanoidArm.LEFT;
        // side flips the sign of the X offsets and of each side-dependent rotation for the left
        // arm.
        float side = rightHanded ? 1.0F : -1.0F;
        float root = Mth.m_14116_(swing);
        float swingX = -0.3F * Mth.m_14031_(root * (float) Math.PI);
        float swingY = 0.4F * Mth.m_14031_(root * ((float) Math.PI * 2.0F));
        float swingZ = -0.4F * Mth.m_14031_(swing * (float) Math.PI);
        // Only the swing terms are multiplied by scale and the constant offsets stay. Scale 0
        // therefore gives the resting arm, and scale 1 the full swing.
        pose.m_252880_(side * (swingX * scale + 0.64000005F),
                swingY * scale - 0.6F,
                swingZ * scale - 0.71999997F);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * 45.0F));
        // roll is driven by the swing squared and sweep by its square root; both rotations that
        // use them are multiplied by scale as well.
        float roll = Mth.m_14031_(swing * swing * (float) Math.PI);
        float sweep = Mth.m_14031_(root * (float) Math.PI);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * sweep * 70.0F * scale));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * roll * -20.0F * scale));
        pose.m_252880_(side * -1.0F, 3.6F, 3.5F);
        pose.m_252781_(Axis.f_252403_.m_252977_(side * 120.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * -135.0F));
        pose.m_252880_(side * 5.6F, 0.0F, 0.0F);
        return pose.m_85850_().m_252922_();
    }

    // ── Player morph ─────────────────────────────────────────────────────────
    private static void renderPlayerMorphArm(RenderArmEvent event, Player player,
                                             PlayerMorphData morphData, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        RenderHandler.FakePlayerMorph fake =
                RenderHandler.ensureFakePlayer(player, morphData);
        // No fake player, or a renderer that is not a PlayerRenderer, draws nothing while the
        // vanilla arm stays cancelled.
        if (fake == null) return;
        AbstractClientPlayer fakePlayer = fake.fakePlayer;

        EntityRenderer<?> renderer = mc.m_91290_().m_114382_(fakePlayer);
        if (!(renderer instanceof PlayerRenderer pr)) return;
        PlayerModel<AbstractClientPlayer> pModel = pr.m_7200_();

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        HumanoidArm arm = event.getArm();
        // The RIGHT arm uses f_102811_ and any other arm f_102812_; renderHumanoidMobArm uses the
        // same pairing.
        ModelPart part = arm == HumanoidArm.RIGHT ? pModel.f_102811_ : pModel.f_102812_;
        // Snapshot the fields we touch so one morphed hand draw leaves no residue on the shared fake-player model.
        float px = part.f_104200_, py = part.f_104201_, pz = part.f_104202_;
        float prx = part.f_104203_, pry = part.f_104204_, prz = part.f_104205_;
        boolean pVisible = part.f_104207_;
        float pAttack = pModel.f_102608_;
        // This m_85836_ is matched by m_85849_ in the finally block, so the caller's stack depth
        // is unchanged even when drawing throws.
        pose.m_85836_();
        try {
            // syncPose must run first: it writes the fake player's f_20921_, which the next line
            // copies into the model.
            syncPose(player, fakePlayer, partialTick);
            // Feed the synced swing progress into the model.
            pModel.f_102608_ = fakePlayer.f_20921_;
            // Any change m_233569_ makes to the six saved floats is undone in finally.
            part.m_233569_();
            part.f_104207_ = true;
            // The render type is built from a ResourceLocation read from the fake player, so the
            // arm uses the morph's texture rather than the local player's.
            RenderType rt = pModel.m_103119_(fakePlayer.m_108560_());
            VertexConsumer vb = buffers.m_6299_(rt);
            part.m_104306_(pose, vb, light, NO_OVERLAY, 1F, 1F, 1F, 1F);
        } finally {
            // The fake model is shared: every field temporarily changed above is restored.
            part.f_104200_ = px;  part.f_104201_ = py;  part.f_104202_ = pz;
            part.f_104203_ = prx; part.f_104204_ = pry; part.f_104205_ = prz;
            part.f_104207_ = pVisible;
            pModel.f_102608_ = pAttack;
            pose.m_85849_();
        }
    }

    // ── Mob morph ─────────────────────────────────────────────────────────
    private static void renderMobArm(RenderArmEvent event, Player player,
                                     LivingEntity fakeEntity, EntityType<?> morphType, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        // The local player's renderer and model are only needed by the humanoid path, which copies
        // their arm poses, but a non-player renderer here stops every mob path.
        EntityRenderer<?> rRaw = dispatcher.m_114382_(player);
        if (!(rRaw instanceof PlayerRenderer pr)) return;
        PlayerModel<AbstractClientPlayer> pModel = pr.m_7200_();

        EntityRenderer<? super LivingEntity> mRaw = dispatcher.m_114382_(fakeEntity);
        // GeckoLib arm: no cubes live in model fields, so it goes through its own bridge.
        if (GeckoHandBridge.isGeoRenderer(mRaw)) {
            renderGeckoArm(event, fakeEntity, mRaw, partialTick);
            return;
        }
        if (!(mRaw instanceof LivingEntityRenderer<?, ?> lr)) return;
        // The paths below read the hand info's fields without a null check.
        HandInfoLoader.HandInfoData hi = HandInfoLoader.get(morphType);
        Object model = lr.m_7200_();

        // Dispatch order: humanoid models first, then any other Model through part layouts with
        // Citadel bones as fallback, and finally non-Model objects straight to the bone path.
        if (model instanceof HumanoidModel<?> rawHModel) {
            @SuppressWarnings("unchecked")
            HumanoidModel<LivingEntity> hModel = (HumanoidModel<LivingEntity>) rawHModel;
            renderHumanoidMobArm(event, player, fakeEntity, mRaw, pModel, hModel, hi, partialTick);
        } else if (model instanceof Model m) {
            if (!renderPartMobArm(event, fakeEntity, mRaw, m, hi, morphType)) {
                // No ModelPart arm found: try the model's Citadel bones.
                renderBoneArm(event, fakeEntity, mRaw, model);
            }
        } else {
            renderBoneArm(event, fakeEntity, mRaw, model);
        }
    }

    /** Draws an arm bone of a model exposed through the optional Citadel API. */
    private static void renderBoneArm(RenderArmEvent event, LivingEntity fakeEntity,
                                      EntityRenderer<? super LivingEntity> renderer, Object model) {
        // Without the Citadel bridge nothing is drawn, and the vanilla arm stays cancelled.
        if (!CitadelHandBridge.available()) return;
        EntityType<?> type = fakeEntity.m_6095_();
        MorphArmProfiles.Profile profile = profileOf(type);
        boolean right = event.getArm() != HumanoidArm.LEFT;

        // ── Bone discovery ──────────────────────────────────────────────────────────────
        Object bone = null;
        // A profile that names fields picks the side's first non-blank field. If that name gives
        // no bone, the bridge's own arm search is tried next.
        if (profile != null && profile.usesFields()) {
            String field = right ? firstField(profile.rightFields()) : firstField(profile.leftFields());
            if (field != null) bone = CitadelHandBridge.bone(model, field);
        }
        if (bone == null) bone = CitadelHandBridge.armBone(model, right);
        if (bone == null) return;
        float[] bounds = CitadelHandBridge.bounds(bone);
        if (bounds == null) return;

        HandInfoLoader.HandInfoData hi = HandInfoLoader.get(type);
        // Without a profile the defaults are thickness 1, length HUMAN_ARM_UNITS, and anchor (-5,
        // 2, 0) on the right or (5, 2, 0) on the left. With a profile the left arm negates
        // anchorX, so anchorX 4 becomes -4.
        float thickness = profile != null ? MorphArmProfiles.thicknessOf(profile) : 1f;
        float length = profile != null ? MorphArmProfiles.lengthOf(profile) : MorphArmProfiles.HUMAN_ARM_UNITS;
        float anchorX = profile != null
                ? (right ? profile.anchorX() : -profile.anchorX())
                : (right ? -5f : 5f);
        float anchorY = profile != null ? profile.anchorY() : 2f;
        float anchorZ = profile != null ? profile.anchorZ() : 0f;
        // The single Target has no stem because fitToSlot reads only the first target's thickness.
        // autoScale false keeps the width cap off.
        ArmLayout layout = new ArmLayout(
                List.of(new Target(null, thickness, List.of())),
                anchorX, anchorY, anchorZ, 1f, length, false);
        float[] rot = profileRotation(type, right);
        Fitted fitted = fitToSlot(bounds, layout, hi, nudgeOf(hi, type), rot);
        if (fitted == null) return;

        // Only a LivingEntityRenderer supplies a model; other renderers fall to m_110458_ in
        // handRenderType unless the style is ENERGY.
        EntityModel<?> entityModel = renderer instanceof LivingEntityRenderer<?, ?> lr ? lr.m_7200_() : null;
        ResourceLocation texture = renderer.m_5478_(fakeEntity);
        MorphArmProfiles.Style style = styleOf(type);
        RenderType rt = handRenderType(style, renderer, fakeEntity, entityModel, texture);
        // A full-bright style replaces the event's packed light with FULL_BRIGHT; otherwise the
        // event's light is kept.
        int light = style != null && style.fullBright() ? FULL_BRIGHT : event.getPackedLight();
        float[] tint = tintOf(style);
        VertexConsumer vb = event.getMultiBufferSource().m_6299_(rt);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        try {
            // Translation comes first, then the non-uniform scale (cross, length, cross); the
            // bridge then draws inside that space with the fitted rotations.
            pose.m_252880_(fitted.place().x(), fitted.place().y(), fitted.place().z());
            pose.m_85841_(fitted.crossScale(), fitted.lengthScale(), fitted.crossScale());
            CitadelHandBridge.render(bone, pose, vb, light, NO_OVERLAY,
                    fitted.rotX(), fitted.rotY(), fitted.rotZ(), tint);
        } finally {
            pose.m_85849_();
        }
    }

    /**
     * GeckoLib morphs: the arm bone is picked by the profile's field or by the bridge's arm search, its bounds
     * go through the same {@link #fitToSlot} as every other path, and the bridge draws it.
     */
    private static void renderGeckoArm(RenderArmEvent event, LivingEntity fakeEntity,
                                       EntityRenderer<? super LivingEntity> renderer, float partialTick) {
        EntityType<?> type = fakeEntity.m_6095_();
        MorphArmProfiles.Profile profile = profileOf(type);
        boolean right = event.getArm() != HumanoidArm.LEFT;

        // ── Bone discovery ──────────────────────────────────────────────────────────────
        Object bone = null;
        if (profile != null && profile.usesFields()) {
            String field = right ? firstField(profile.rightFields()) : firstField(profile.leftFields());
            // Bone lookup goes through the renderer and the fake entity, because GeckoHandBridge
            // takes them instead of a model.
            if (field != null) bone = GeckoHandBridge.bone(renderer, fakeEntity, field);
        }
        if (bone == null) bone = GeckoHandBridge.armBone(renderer, fakeEntity, right);
        if (bone == null) return;
        float[] bounds = GeckoHandBridge.bounds(bone);
        if (bounds == null) return;

        HandInfoLoader.HandInfoData hi = HandInfoLoader.get(type);
        float thickness = profile != null ? MorphArmProfiles.thicknessOf(profile) : 1f;
        float length = profile != null ? MorphArmProfiles.lengthOf(profile) : MorphArmProfiles.HUMAN_ARM_UNITS;
        float anchorX = profile != null
                ? (right ? profile.anchorX() : -profile.anchorX())
                : (right ? -5f : 5f);
        float anchorY = profile != null ? profile.anchorY() : 2f;
        float anchorZ = profile != null ? profile.anchorZ() : 0f;
        ArmLayout layout = new ArmLayout(
                List.of(new Target(null, thickness, List.of())),
                anchorX, anchorY, anchorZ, 1f, length, false);
        float[] rot = profileRotation(type, right);
        Fitted fitted = fitToSlot(bounds, layout, hi, nudgeOf(hi, type), rot);
        if (fitted == null) return;

        ResourceLocation texture = renderer.m_5478_(fakeEntity);
        MorphArmProfiles.Style style = styleOf(type);
        // handRenderType gets a null model here, so without ENERGY it yields m_110458_ for the
        // texture. That value is used only when the bridge offers no render type.
        RenderType rt = handRenderType(style, renderer, fakeEntity, null, texture);
        // The GeckoLib renderer's own render type wins unless the style asks for the energy effect.
        RenderType modType = GeckoHandBridge.renderType(renderer, fakeEntity, texture,
                event.getMultiBufferSource(), partialTick);
        // Example: a style with Render.ENERGY keeps the scrolling type even when the bridge offers
        // one, while a null style or any other render mode takes the bridge's type.
        if (modType != null && (style == null || style.render() != MorphArmProfiles.Render.ENERGY)) {
            rt = modType;
        }
        int light = style != null && style.fullBright() ? FULL_BRIGHT : event.getPackedLight();
        float[] tint = tintOf(style);
        VertexConsumer vb = event.getMultiBufferSource().m_6299_(rt);
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        try {
            pose.m_252880_(fitted.place().x(), fitted.place().y(), fitted.place().z());
            pose.m_85841_(fitted.crossScale(), fitted.lengthScale(), fitted.crossScale());
            GeckoHandBridge.render(renderer, bone, pose, vb, light, NO_OVERLAY,
                    fitted.rotX(), fitted.rotY(), fitted.rotZ(), tint);
        } finally {
            pose.m_85849_();
        }
    }

    private static String firstField(String[] fields) {
        // Returns the first non-blank entry, trimmed, or null for a null array or one holding only
        // null or blank strings. Example: {null, "  ", " arm "} gives "arm".
        if (fields == null) return null;
        for (String f : fields) {
            if (f != null && !f.trim().isEmpty()) return f.trim();
        }
        return null;
    }

    /** Humanoid mob arm: arm part posed from the hand info, scaled down to the arm length when too long. */
    private static void renderHumanoidMobArm(RenderArmEvent event, Player player, LivingEntity fakeEntity,
                                             EntityRenderer<? super LivingEntity> renderer,
                                             PlayerModel<AbstractClientPlayer> pModel,
                                             HumanoidModel<LivingEntity> hModel,
                                             HandInfoLoader.HandInfoData hi, float partialTick) {
        PoseStack pose = event.getPoseStack();
        HumanoidArm arm = event.getArm();
        // Snapshot the shared fake's model state (arm part poses, attack time, young flag) mutated below.
        PartPose savedRight = hModel.f_102811_.m_171308_();
        PartPose savedLeft  = hModel.f_102812_.m_171308_();
        float savedAttackTime = hModel.f_102608_;
        boolean savedYoung = hModel.f_102610_;

        pose.m_85836_();
        try {
            syncPose(player, fakeEntity, partialTick);
            // Pose the player model without swing, so its arms can be copied below.
            if (player instanceof AbstractClientPlayer cp) {
                // The player model's f_102608_ is zeroed only around the m_6973_ call and restored
                // at once, so its own value is intact for its next use.
                float savedModelAttack = pModel.f_102608_;
                pModel.f_102608_ = 0f;
                pModel.m_6973_(cp, 0f, 0f, 0f, 0f, 0f);
                pModel.f_102608_ = savedModelAttack;
            }
            // The mob model's attack value comes from the smoothed f_20921_ written by syncPose.
            hModel.f_102608_ = fakeEntity.f_20921_;
            if (hi.useHumanoidArms) {
                // With useHumanoidArms the player's arm poses are copied before m_104227_ is
                // called with the hand-info coordinates on the following lines.
                hModel.f_102811_.m_104315_(pModel.f_102811_);
                hModel.f_102812_.m_104315_(pModel.f_102812_);
            }
            hModel.f_102811_.m_104227_(hi.rightArmX, hi.rightArmY, hi.rightArmZ);
            hModel.f_102812_.m_104227_(hi.leftArmX, hi.leftArmY, hi.leftArmZ);
            hModel.f_102610_ = false;

            // The inner bracket confines the scale below; the outer bracket belongs to the model
            // restore.
            pose.m_85836_();
            try {
                ModelPart part   = arm == HumanoidArm.RIGHT ? hModel.f_102811_ : hModel.f_102812_;
                // Length is capped at the discovered arm length; the cross-section keeps a stick thickness.
                float lengthScale = hi.scale;
                float crossScale  = hi.scale;
                float[] partBox = partBounds(part, null);
                if (partBox != null) {
                    float hEx = partBox[3] - partBox[0], hEy = partBox[4] - partBox[1], hEz = partBox[5] - partBox[2];
                    float target = MorphArmProfiles.discoveredLength(hEx, hEy, hEz);
                    // The longest > 0.01 test keeps the division below away from a zero extent.
                    float longest = Math.max(Math.abs(hEx), Math.max(Math.abs(hEy), Math.abs(hEz)));
                    // Rescaling happens when the discovered length is under HUMAN_ARM_UNITS or the
                    // longest extent exceeds it. Example: extents 4×12×4 with a target of 10 give
                    // lengthScale min(hi.scale, 10/12 ≈ 0.83), and crossScale is that times
                    // stickThickness(4, 0.83).
                    if (longest > 0.01F && (target < MorphArmProfiles.HUMAN_ARM_UNITS || longest > target + 1.0e-3F)) {
                        lengthScale = Math.min(hi.scale, target / longest);
                        float thickness = Math.min(Math.abs(hEx), Math.abs(hEz));
                        crossScale = lengthScale * MorphArmProfiles.stickThickness(thickness, lengthScale);
                    }
                }
                pose.m_85841_(crossScale, lengthScale, crossScale);
                MorphArmProfiles.Style style = styleOf(fakeEntity.m_6095_());
                ResourceLocation texture = renderer.m_5478_(fakeEntity);
                // MCA villagers draw with their own skin texture and skin tint.
                float[] tint = tintOf(style);
                // When McaSupport returns a skin texture, that texture replaces the renderer's.
                // Its skin tint, if any, replaces the style tint, and the render type is m_110458_
                // for the skin, bypassing handRenderType.
                ResourceLocation mcaSkin = McaSupport.isMcaVillager(fakeEntity) ? McaSupport.skinTexture(fakeEntity) : null;
                RenderType rt;
                if (mcaSkin != null) {
                    texture = mcaSkin;
                    float[] skinTint = McaSupport.skinTint(fakeEntity);
                    if (skinTint != null) tint = skinTint;
                    rt = RenderType.m_110458_(texture);
                } else {
                    rt = handRenderType(style, renderer, fakeEntity, hModel, texture);
                }
                VertexConsumer vb = event.getMultiBufferSource().m_6299_(rt);
                int light = style != null && style.fullBright() ? FULL_BRIGHT : event.getPackedLight();
                // Alpha is fixed at 1 and only the first three tint entries are used.
                part.m_104306_(pose, vb, light, NO_OVERLAY, tint[0], tint[1], tint[2], 1F);
            } finally {
                pose.m_85849_();
            }
        } finally {
            hModel.f_102811_.m_171322_(savedRight);
            hModel.f_102812_.m_171322_(savedLeft);
            hModel.f_102608_ = savedAttackTime;
            hModel.f_102610_ = savedYoung;
            pose.m_85849_();
        }
    }

    /** Draws the arm parts chosen by {@link #layoutFor}; returns false when the model yields none. */
    private static boolean renderPartMobArm(RenderArmEvent event, LivingEntity fakeEntity,
                                            EntityRenderer<? super LivingEntity> renderer, Model model, HandInfoLoader.HandInfoData hi, EntityType<?> morphType) {
        boolean right = event.getArm() != HumanoidArm.LEFT;
        ArmLayout layout = layoutFor(model, morphType, right, hi);
        // Returning false tells renderMobArm to try Citadel bones instead.
        if (layout == null || layout.isEmpty()) return false;
        Target base = layout.targets().get(0);
        // Only the first target is measured; the others are later placed relative to it.
        float[] rawBounds = targetBounds(base);

        ResourceLocation texture = renderer.m_5478_(fakeEntity);
        MorphArmProfiles.Style style = styleOf(morphType);
        float[] tint = tintOf(style);
        int light = style != null && style.fullBright() ? FULL_BRIGHT : event.getPackedLight();

        // Rotations: the profile's authored correction plus the hand info's part rotations.
        float[] rot = profileRotation(morphType, right);
        RenderType rt = handRenderType(style, renderer, fakeEntity, model, texture);
        VertexConsumer vb = event.getMultiBufferSource().m_6299_(rt);
        int overlay = NO_OVERLAY;
        PoseStack pose = event.getPoseStack();

        // Unmeasurable cubes skip the fit and draw at the layout anchor with fallbackScale, using
        // the summed hand-info and profile rotations converted to radians.
        if (rawBounds == null) {
            renderFallbackArm(pose, layout, base, vb, light, overlay, radians(hi.partRotXDeg + rot[0]), radians(hi.partRotYDeg + rot[1]), radians(hi.partRotZDeg + rot[2]), tint);
            return true;
        }

        Fitted fitted = fitToSlot(rawBounds, layout, hi, nudgeOf(hi, morphType), rot);
        // fitToSlot gives null when the scale is not positive or the rotated bounds are missing.
        // The fallback still counts as drawn, so true is returned.
        if (fitted == null) {
            renderFallbackArm(pose, layout, base, vb, light, overlay, radians(hi.partRotXDeg + rot[0]), radians(hi.partRotYDeg + rot[1]), radians(hi.partRotZDeg + rot[2]), tint);
            return true;
        }
        float[] baseBounds = fitted.bounds();
        float[] baseCenter = MorphArmProfiles.boundsCenter(baseBounds);
        pose.m_85836_();
        try {
            for (Target target : layout.targets()) {
                // The base target carries the fit and placement; every other target is rotated the same way
                // and placed by its center's offset from the base center.
                float[] bounds = target == base ? baseBounds
                        : MorphArmProfiles.rotateBounds(targetBounds(target), fitted.fitXDeg(), fitted.fitZDeg());
                float[] center = MorphArmProfiles.boundsCenter(bounds);
                float dx = (center[0] - baseCenter[0]) * fitted.crossScale() / MorphArmProfiles.MODEL_UNITS_PER_BLOCK;
                float dy = (center[1] - baseCenter[1]) * fitted.lengthScale() / MorphArmProfiles.MODEL_UNITS_PER_BLOCK;
                float dz = (center[2] - baseCenter[2]) * fitted.crossScale() / MorphArmProfiles.MODEL_UNITS_PER_BLOCK;
                pose.m_85836_();
                try {
                    pose.m_252880_(fitted.place().x() + dx, fitted.place().y() + dy, fitted.place().z() + dz);
                    pose.m_85841_(fitted.crossScale(), fitted.lengthScale(), fitted.crossScale());
                    // The target's own center is passed, so a target with several layers spreads
                    // its layers around it.
                    drawPart(pose, target, vb, light, overlay,
                            fitted.rotX(), fitted.rotY(), fitted.rotZ(), tint, center);
                } finally {
                    pose.m_85849_();
                }
            }
        } finally {
            pose.m_85849_();
        }
        return true;
    }

    private static float radians(float degrees) {
        return (float) Math.toRadians(degrees);
    }

    /**
     * The shared size/rotation/placement solve for every hand path. Given a limb's model-space bounds and a hand
     * slot, it returns the rotated bounds, the fitted scales, the rotation and the placement, or null when the
     * limb cannot be fitted.
     */
    private static Fitted fitToSlot(float[] rawBounds, ArmLayout layout, HandInfoLoader.HandInfoData hi, float[] nudge) {
        return fitToSlot(rawBounds, layout, hi, nudge, new float[]{0F, 0F, 0F});
    }

    private static Fitted fitToSlot(float[] rawBounds, ArmLayout layout, HandInfoLoader.HandInfoData hi,
                                    float[] nudge, float[] rotDeg) {
        // fit[0] serves as the scale, and fit[1], fit[2] as X and Z angles in degrees, used both
        // to rotate the bounds and in the final rotation.
        float[] fit = MorphArmProfiles.fitLimb(rawBounds, layout.lengthUnits());
        float autoScale = fit[0];
        // The width cap applies only when autoScale is set (the discovered layout). It limits a
        // wide limb against HUMAN_ARM_WIDTH_UNITS.
        if (layout.autoScale()) {
            autoScale = MorphArmProfiles.capLimbWidth(autoScale, rawBounds[3] - rawBounds[0],
                    rawBounds[4] - rawBounds[1], rawBounds[5] - rawBounds[2], MorphArmProfiles.HUMAN_ARM_WIDTH_UNITS);
        }
        float[] baseBounds = MorphArmProfiles.rotateBounds(rawBounds, fit[1], fit[2]);
        // !(autoScale > 0F) also rejects NaN, which a plain <= 0 test would let through.
        if (baseBounds == null || !(autoScale > 0F)) return null;

        float authoredThickness = 1f;
        // Only the first target's thickness counts; a value at or below 0.01, or one that is not
        // finite, falls back to 1.
        if (layout.targets().get(0).thickness() > 0.01F && Float.isFinite(layout.targets().get(0).thickness())) {
            authoredThickness = layout.targets().get(0).thickness();
        }
        // The hand cross-section may shrink the thickness and, if still too wide, the whole scale.
        MorphArmProfiles.Cross fitted = MorphArmProfiles.fitHandCross(baseBounds[3] - baseBounds[0],
                baseBounds[5] - baseBounds[2], autoScale, authoredThickness);
        authoredThickness = fitted.thickness();
        // Example: autoScale 0.8 with a cross fit of scale 0.9 and thickness 0.5 gives autoScale
        // 0.72 and scaleXZ 0.36. A cross scale of 1 or more leaves autoScale alone.
        if (fitted.scale() < 1.0F) autoScale *= fitted.scale();
        float scaleXZ = autoScale * authoredThickness;
        float[] baseCenter = MorphArmProfiles.boundsCenter(baseBounds);
        // The limb is attached by the center of its X and Z range and the minimum of its rotated Y
        // range, scaled per axis, plus the nudge.
        MorphArmProfiles.Placement place = MorphArmProfiles.attachAtSlot(
                layout.anchorX(), layout.anchorY(), layout.anchorZ(),
                baseCenter[0], baseBounds[1], baseCenter[2],
                scaleXZ, autoScale, scaleXZ,
                nudge[0], nudge[1], nudge[2]);

        // A null or short rotDeg counts as zero rotation.
        float[] rot = rotDeg != null && rotDeg.length >= 3 ? rotDeg : new float[]{0F, 0F, 0F};
        // X and Z add the hand-info degrees, the fit angle and the profile rotation; Y gets no fit
        // term. All three are converted to radians.
        return new Fitted(baseBounds, scaleXZ, autoScale, authoredThickness, fit[1], fit[2],
                radians(hi.partRotXDeg + fit[1] + rot[0]),
                radians(hi.partRotYDeg + rot[1]),
                radians(hi.partRotZDeg + fit[2] + rot[2]),
                place);
    }

    /** Placement nudge: hand info offset plus the profile's forward Z offset. */
    private static float[] nudgeOf(HandInfoLoader.HandInfoData hi, EntityType<?> type) {
        // Example: partOffsetZ 1 with a profile forward offset of 0.5 gives a Z nudge of 1.5; X
        // and Y come from the hand info alone.
        float profileZ = MorphArmProfiles.forwardOffsetZ(profileOf(type));
        return new float[]{hi.partOffsetX, hi.partOffsetY, hi.partOffsetZ + profileZ};
    }

    /**
     * The RenderType the renderer would use for the entity body, so the arm is drawn like the body.
     * Called reflectively as getRenderType(entity, true, false, false); falls back to the model's
     * render type for the texture.
     */
    private static RenderType bodyRenderType(EntityRenderer<? super LivingEntity> renderer, LivingEntity entity,
                                             Model model, ResourceLocation texture) {
        // The reflective call passes (entity, true, false, false). A result that is not a
        // RenderType, or any exception, falls back to the model's type for the texture.
        Method m = renderTypeMethod(renderer.getClass());
        if (m != null) {
            try {
                Object rt = m.invoke(renderer, entity, true, false, false);
                if (rt instanceof RenderType r) return r;
            } catch (Throwable ignored) { /* fall through */ }
        }
        return model.m_103119_(texture);
    }

    /** Finds and caches getRenderType(LivingEntity, boolean, boolean, boolean)->RenderType on the renderer class hierarchy. */
    private static Method renderTypeMethod(Class<?> cls) {
        // computeIfAbsent stores Optional.empty() for a class without a match, so the class is not
        // rescanned; orElse(null) turns that back into the null callers test.
        return RENDER_TYPE_METHODS.computeIfAbsent(cls, c -> {
            // The walk starts at the concrete class and goes up, so a subclass declaration is
            // found before the parent's; the first match wins.
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
                for (Method m : k.getDeclaredMethods()) {
                    if (m.isSynthetic() || Modifier.isStatic(m.getModifiers())) continue;
                    if (!RenderType.class.isAssignableFrom(m.getReturnType())) continue;
                    Class<?>[] p = m.getParameterTypes();
                    // The first parameter must accept a LivingEntity, so a method typed to a
                    // narrower entity class is skipped.
                    if (p.length != 4 || !p[0].isAssignableFrom(LivingEntity.class)) continue;
                    if (p[1] != boolean.class || p[2] != boolean.class || p[3] != boolean.class) continue;
                    try {
                        // A method that cannot be made accessible is skipped and the search goes
                        // on.
                        m.setAccessible(true);
                    } catch (Throwable ignored) { continue; }
                    return Optional.of(m);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }

    /** Appearance profile of the morph (null -> neutral). */
    private static MorphArmProfiles.Style styleOf(EntityType<?> type) {
        // Keyed by registry id; a missing key or any failure gives null, which callers treat as no
        // style.
        try {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            return id == null ? null : MorphArmProfiles.styleOf(id.toString());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Authored rotation of the type's profile for the given side, in degrees. */
    private static float[] profileRotation(EntityType<?> type, boolean right) {
        try {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            MorphArmProfiles.Rotation r = id == null ? null
                    : MorphArmProfiles.rotationOf(id.toString(), right);
            // Always a fresh three-element array of degrees: zeros when there is no id, no
            // rotation, or a failure.
            return r == null ? new float[]{0f, 0f, 0f} : new float[]{r.xDeg(), r.yDeg(), r.zDeg()};
        } catch (Throwable t) {
            return new float[]{0f, 0f, 0f};
        }
    }

    /** The style's tint, white without a style. */
    private static float[] tintOf(MorphArmProfiles.Style style) {
        // A fresh array on each call, so a caller can replace or change its tint without affecting
        // other draws.
        if (style == null) return new float[]{1f, 1f, 1f};
        return new float[]{style.red(), style.green(), style.blue()};
    }

    /** Energy style scrolls the texture; otherwise the body's render type, or an opaque entity type without a model. */
    private static RenderType handRenderType(MorphArmProfiles.Style style, EntityRenderer<? super LivingEntity> renderer,
                                             LivingEntity entity, Model model, ResourceLocation texture) {
        if (style != null && style.render() == MorphArmProfiles.Render.ENERGY && texture != null) {
            // Example: with f_19797_ = 450, 450 % 200 = 50 and scroll = 0.4. For non-negative
            // counts the offset wraps every 200, staying between 0 and 1.592.
            float scroll = entity.f_19797_ % 200 * 0.008F;
            return RenderType.m_110436_(texture, scroll, scroll);
        }
        // A null model, as on the Gecko path, skips the reflective body lookup.
        return model != null ? bodyRenderType(renderer, entity, model, texture) : RenderType.m_110458_(texture);
    }

    /** Whole part without tint. */
    private static void drawPart(PoseStack pose, Target target, VertexConsumer vb, int light, int overlay,
                                 float rotX, float rotY, float rotZ) {
        drawPart(pose, target, vb, light, overlay, rotX, rotY, rotZ, new float[]{1f, 1f, 1f});
    }

    private static void drawPart(PoseStack pose, Target target, VertexConsumer vb, int light, int overlay,
                                 float rotX, float rotY, float rotZ, float[] tint) {
        drawPart(pose, target, vb, light, overlay, rotX, rotY, rotZ, tint, null);
    }

    private static void drawPart(PoseStack pose, Target target, VertexConsumer vb, int light, int overlay,
                                 float rotX, float rotY, float rotZ, float[] tint, float[] rotateCenter) {
        List<Layer> layers = target.layers();
        // Targets built by collect have no layers, so their stem part's cubes are drawn as one
        // layer at zero offset; a part without cubes draws nothing.
        if (layers == null || layers.isEmpty()) {
            List<ModelPart.Cube> cubes = cubesOf(target.stem().part());
            if (cubes.isEmpty()) return;
            layers = List.of(new Layer(cubes, 0F, 0F, 0F));
        }
        float tr = tint != null && tint.length >= 3 ? tint[0] : 1f;
        float tg = tint != null && tint.length >= 3 ? tint[1] : 1f;
        float tb = tint != null && tint.length >= 3 ? tint[2] : 1f;
        // A single layer keeps its own offset; several layers are offset relative to the given center.
        if (layers.size() <= 1) rotateCenter = null;
        pose.m_85836_();
        try {
            // Rotations are composed Z, then Y, then X, and zero angles are skipped. The layer
            // offsets are translated after them, so the offsets are rotated too.
            if (rotZ != 0f) pose.m_252781_(Axis.f_252403_.m_252961_(rotZ));
            if (rotY != 0f) pose.m_252781_(Axis.f_252436_.m_252961_(rotY));
            if (rotX != 0f) pose.m_252781_(Axis.f_252529_.m_252961_(rotX));
            for (Layer layer : layers) {
                if (layer == null || layer.cubes().isEmpty()) continue;
                pose.m_85836_();
                try {
                    float refX = rotateCenter == null || rotateCenter.length < 3 ? 0f : rotateCenter[0];
                    float refY = rotateCenter == null || rotateCenter.length < 3 ? 0f : rotateCenter[1];
                    float refZ = rotateCenter == null || rotateCenter.length < 3 ? 0f : rotateCenter[2];
                    float dx = layer.x() - refX, dy = layer.y() - refY, dz = layer.z() - refZ;
                    // Layer offsets are in model units and are divided by MODEL_UNITS_PER_BLOCK
                    // before translating.
                    if (dx != 0f || dy != 0f || dz != 0f) pose.m_252880_(dx / MorphArmProfiles.MODEL_UNITS_PER_BLOCK,
                            dy / MorphArmProfiles.MODEL_UNITS_PER_BLOCK, dz / MorphArmProfiles.MODEL_UNITS_PER_BLOCK);
                    PoseStack.Pose entry = pose.m_85850_();
                    for (ModelPart.Cube cube : layer.cubes()) {
                        // Cubes are drawn one by one rather than through their ModelPart, so the
                        // part's own stored offset and rotation are not applied here.
                        cube.m_171332_(entry, vb, light, overlay, tr, tg, tb, 1f);
                    }
                } finally {
                    pose.m_85849_();
                }
            }
        } finally {
            pose.m_85849_();
        }
    }

    private static void renderFallbackArm(PoseStack pose, ArmLayout layout, Target base, VertexConsumer vb,
                                          int light, int overlay, float rotX, float rotY, float rotZ) {
        renderFallbackArm(pose, layout, base, vb, light, overlay, rotX, rotY, rotZ, new float[]{1f, 1f, 1f});
    }

    private static void renderFallbackArm(PoseStack pose, ArmLayout layout, Target base, VertexConsumer vb,
                                          int light, int overlay, float rotX, float rotY, float rotZ, float[] tint) {
        // A fallbackScale at or below 0.01, or one that is not finite, becomes 1.
        float scale = layout.fallbackScale() > 0.01F && Float.isFinite(layout.fallbackScale())
                ? layout.fallbackScale() : 1f;
        // The stem's summed offset is passed for both triples of reference coordinates, since
        // without cube bounds there is no separate center and base.
        float[] place = MorphArmProfiles.placeBlocks(layout.anchorX(), layout.anchorY(), layout.anchorZ(),
                base.stem().x(), base.stem().y(), base.stem().z(),
                base.stem().x(), base.stem().y(), base.stem().z(), scale);
        pose.m_85836_();
        try {
            pose.m_252880_(place[0], place[1], place[2]);
            pose.m_85841_(scale, scale, scale);
            drawPart(pose, base, vb, light, overlay, rotX, rotY, rotZ, tint);
        } finally {
            pose.m_85849_();
        }
    }

    /** Arm parts from the hand info first, then the type's profile, then discovery on the model. */
    private static ArmLayout layoutFor(Model model, EntityType<?> type, boolean right,
                                       HandInfoLoader.HandInfoData hi) {
        // Hand-info thickness at or below 0.01, or not finite, becomes 1.
        float authoredHandThickness = hi.partThickness > 0.01F && Float.isFinite(hi.partThickness)
                ? hi.partThickness : 1F;
        // First tier is the hand info's part paths. If any resolve, its anchors, scale (1 when not
        // above 0.01) and length (HUMAN_ARM_UNITS unless above 0.5) are used.
        List<Target> out = collect(model, right ? hi.rightParts : hi.leftParts, authoredHandThickness);
        if (!out.isEmpty()) {
            return new ArmLayout(out,
                    right ? hi.rightArmX : hi.leftArmX,
                    right ? hi.rightArmY : hi.leftArmY,
                    right ? hi.rightArmZ : hi.leftArmZ,
                    hi.scale > 0.01F && Float.isFinite(hi.scale) ? hi.scale : 1F,
                    hi.partLength > 0.5F && Float.isFinite(hi.partLength) ? hi.partLength
                            : MorphArmProfiles.HUMAN_ARM_UNITS,
                    false);
        }
        // Second tier: a profile tries its tree paths, then its dotted fields. If it resolves
        // nothing, null is returned without discovery, and renderMobArm moves on to bones.
        MorphArmProfiles.Profile profile = profileOf(type);
        if (profile != null) {
            out = collect(model, right ? profile.rightPaths() : profile.leftPaths(),
                    MorphArmProfiles.thicknessOf(profile));
            if (out.isEmpty()) {
                out = collectFields(model, right ? profile.rightFields() : profile.leftFields(),
                        MorphArmProfiles.thicknessOf(profile));
                if (out.isEmpty() && profile.usesFields()) {
                    warnMissingField(type, right, model, right ? profile.rightFields() : profile.leftFields());
                }
            }
            return out.isEmpty() ? null : new ArmLayout(out, right ? profile.anchorX() : -profile.anchorX(),
                    profile.anchorY(), profile.anchorZ(), profile.scale(),
                    MorphArmProfiles.lengthOf(profile), false);
        }

        // Third tier is discovery. The length is derived from the found bounds, fit[0] becomes the
        // fallback scale, and autoScale true turns on the width cap.
        Target found = discoverTarget(model, right);
        if (found == null) return null;
        float[] bounds = targetBounds(found);
        float targetLength = bounds == null ? MorphArmProfiles.HUMAN_ARM_UNITS : MorphArmProfiles.discoveredLength(
                bounds[3] - bounds[0], bounds[4] - bounds[1], bounds[5] - bounds[2]);
        // This fitLimb form takes three extents plus the target length, while fitToSlot uses the
        // bounds-array form.
        float[] fit = bounds == null ? new float[]{0F, 0F, 0F}
                : MorphArmProfiles.fitLimb(
                bounds[3] - bounds[0], bounds[4] - bounds[1], bounds[5] - bounds[2], targetLength);
        return new ArmLayout(List.of(found), right ? -5f : 5f,
                2.0F, 0f, fit[0], targetLength, true);
    }

    /**
     * Part discovery order:
     * 1) a part named as this side's arm,
     * 2) a combined arm part holding cubes on both sides → its chosen-side cubes,
     * 3) a named leg part, 4) a named appendage,
     * 5) a body fallback.
     */
    private static Target discoverTarget(Model model, boolean right) {
        ModelPart arm = discoverArmPart(model, right);
        // An arm part whose layers come out empty drops to the later steps instead of ending the
        // search.
        if (arm != null) {
            List<Layer> layers = layersOf(arm);
            if (!layers.isEmpty()) return targetOf(arm, layers);
        }
        ModelPart combined = searchCombinedArm(model);
        // The combined part counts only if it holds cubes on both sides; a one-sided part is left
        // to the later steps.
        if (combined != null && !sideCubes(combined, true).isEmpty() && !sideCubes(combined, false).isEmpty()) {
            List<ModelPart.Cube> side = sideCubes(combined, right);
            if (!side.isEmpty()) return targetOf(combined, List.of(new Layer(side, 0F, 0F, 0F)));
        }
        Target leg = discoverRanked(model, right, true);
        if (leg != null) return leg;
        Target appendage = discoverRanked(model, right, false);
        if (appendage != null) return appendage;
        return discoverBody(model, right);
    }

    private static Target discoverRanked(Model model, boolean right, boolean legs) {
        int best = Integer.MAX_VALUE;
        NamedPart chosen = null;
        for (NamedPart entry : namedParts(model)) {
            int rank = legs ? MorphArmProfiles.legRank(entry.name(), right)
                    : MorphArmProfiles.appendageRank(entry.name(), right);
            // A lower rank is better and a tie keeps the part seen first. A rank of
            // Integer.MAX_VALUE, or a part without cubes, is never chosen.
            if (rank >= best || cubesOf(entry.part()).isEmpty()) continue;
            best = rank;
            chosen = entry;
        }
        if (chosen == null) return null;
        List<ModelPart.Cube> allCubes = cubesOf(chosen.part());
        // A name already carrying a side word keeps all its cubes. Otherwise the side's cubes are
        // taken, falling back to all of them when none sit on that side.
        List<ModelPart.Cube> cubes = MorphArmProfiles.hasSideWord(chosen.name()) ? List.of() : sideCubes(allCubes, right);
        if (cubes.isEmpty()) cubes = allCubes;
        return targetOf(chosen.part(), List.of(new Layer(cubes, 0F, 0F, 0F)));
    }

    private static Target targetOf(ModelPart part, List<Layer> layers) {
        // A provisional Target with thickness 1 exists only so targetBounds can measure the
        // layers; the returned Target carries autoThickness of those bounds.
        Target target = new Target(new Stem(part, 0F, 0F, 0F), 1F, layers);
        return new Target(target.stem(), autoThickness(targetBounds(target)), layers);
    }

    /** Thickness for discovered targets, from their fitted bounds. */
    private static float autoThickness(float[] bounds) {
        if (bounds == null) return 1F;
        float[] canonical = MorphArmProfiles.fitLimb(
                bounds[3] - bounds[0], bounds[4] - bounds[1], bounds[5] - bounds[2]);
        if (!(canonical[0] > 0F)) return 1F;
        // The widths are measured after the bounds are rotated by the canonical fit angles. A
        // result that is not positive and finite falls back to 1.
        float[] model = MorphArmProfiles.rotateBounds(bounds, canonical[1], canonical[2]);
        float thickness = MorphArmProfiles.limbThickness(
                model[3] - model[0], model[5] - model[2], canonical[0]);
        return thickness > 0F && Float.isFinite(thickness) ? thickness : 1F;
    }

    private static List<NamedPart> namedParts(Model model) {
        List<NamedPart> out = new ArrayList<>();
        // Breadth-first over the part tree, recording each child under its own key rather than a
        // full path, so names can repeat across branches. At most 512 parts are polled.
        ModelPart root = rootOf(model);
        if (root != null) {
            try {
                ArrayDeque<ModelPart> queue = new ArrayDeque<>();
                queue.add(root);
                int guard = 0;
                while (!queue.isEmpty() && guard++ < 512) {
                    ModelPart part = queue.poll();
                    if (part == null) continue;
                    Map<String, ModelPart> children = childrenOf(part);
                    for (var entry : children.entrySet()) {
                        if (entry.getValue() == null) continue;
                        out.add(new NamedPart(entry.getKey(), entry.getValue()));
                        queue.add(entry.getValue());
                    }
                }
            } catch (Throwable ignored) { /* unreadable tree: fall back to field names */ }
        }
        // Field names are used only when the tree gave nothing, which covers models that are not a
        // HierarchicalModel.
        if (out.isEmpty()) {
            for (Field field : PART_FIELDS.computeIfAbsent(model.getClass(),
                    MorphHandRenderHandler::scanPartFields)) {
                try {
                    if (field.get(model) instanceof ModelPart part) out.add(new NamedPart(field.getName(), part));
                } catch (Throwable ignored) { /* field not readable on this model */ }
            }
        }
        return out;
    }

    private static Target discoverBody(Model model, boolean right) {
        NamedPart chosen = null;
        NamedPart firstVisible = null;
        // The first part with cubes whose name passes isBodyFallbackName wins. Otherwise the first
        // part with any cubes in namedParts order is used.
        for (NamedPart entry : namedParts(model)) {
            if (cubesOf(entry.part()).isEmpty()) continue;
            if (firstVisible == null) firstVisible = entry;
            if (MorphArmProfiles.isBodyFallbackName(entry.name())) { chosen = entry; break; }
        }
        if (chosen == null) chosen = firstVisible;
        if (chosen == null) return null;
        List<ModelPart.Cube> all = cubesOf(chosen.part());
        List<ModelPart.Cube> side = MorphArmProfiles.hasSideWord(chosen.name()) ? List.of() : sideCubes(all, right);
        if (side.isEmpty()) side = all;
        return targetOf(chosen.part(), List.of(new Layer(side, 0F, 0F, 0F)));
    }

    private static List<ModelPart.Cube> sideCubes(ModelPart part, boolean right) {
        return sideCubes(allCubes(part), right);
    }

    /** Cubes whose X center sits on the right side (< 0) or left side (> 0); centered cubes do not count. */
    private static List<ModelPart.Cube> sideCubes(List<ModelPart.Cube> cubes, boolean right) {
        List<ModelPart.Cube> out = new ArrayList<>(2);
        for (ModelPart.Cube cube : cubes) {
            if (cube == null) continue;
            // Example: a cube from X -4 to 0 has center -2 and counts as right. One from -1 to 1
            // has center 0 and is skipped for both sides.
            float center = (cube.f_104335_ + cube.f_104338_) * 0.5f;
            if (Math.abs(center) < 0.01f) continue;
            boolean isRight = center < 0f;
            if (isRight == right) out.add(cube);
        }
        return out;
    }

    /** Named search for a combined arm part, first in the part tree, then in ModelPart fields. */
    private static ModelPart searchCombinedArm(Model model) {
        // All children of a polled part are checked before any are queued, so the shallowest
        // matching name wins.
        ModelPart root = rootOf(model);
        if (root != null) {
            try {
                ArrayDeque<ModelPart> queue = new ArrayDeque<>();
                queue.add(root);
                int guard = 0;
                while (!queue.isEmpty() && guard++ < 512) {
                    ModelPart part = queue.poll();
                    if (part == null) continue;
                    Map<String, ModelPart> children = childrenOf(part);
                    for (var entry : children.entrySet()) {
                        if (entry.getValue() == null) continue;
                        if (MorphArmProfiles.isCombinedArmName(entry.getKey())) return entry.getValue();
                    }
                    for (ModelPart child : children.values()) if (child != null) queue.add(child);
                }
            } catch (Throwable ignored) {
                // Unreadable tree: fall back to fields.
            }
        }
        // Flat (non-hierarchical) models keep their parts in fields.
        List<Field> fields = PART_FIELDS.computeIfAbsent(model.getClass(),
                MorphHandRenderHandler::scanPartFields);
        for (Field field : fields) {
            if (!MorphArmProfiles.isCombinedArmName(field.getName())) continue;
            try {
                Object value = field.get(model);
                if (value instanceof ModelPart part) return part;
            } catch (Throwable ignored) { /* field not readable on this model */ }
        }
        return null;
    }

    /** Targets from dotted field paths on the model. */
    private static List<Target> collectFields(Model model, String[] fields, float thickness) {
        List<Target> out = new ArrayList<>();
        // Without any field path the list is empty, which lets layoutFor go on to its warning
        // check.
        if (!MorphArmProfiles.hasFieldPath(fields)) return out;
        for (String path : fields) {
            // Paths that do not resolve, or reach a part with no cubes at any level, are skipped
            // silently.
            ModelPart leaf = resolveField(model, path);
            if (leaf != null) {
                List<Layer> layers = layersOf(leaf);
                if (!layers.isEmpty()) out.add(new Target(new Stem(leaf, 0f, 0f, 0f), thickness, layers));
            }
        }
        return out;
    }

    /** The part's own cubes, or, when it has none, the cubes of its child parts with their offsets. */
    private static List<Layer> layersOf(ModelPart part) {
        // Offsets build up from the given part downward, without that part's own offset, so layer
        // positions are relative to it.
        if (part == null) return List.of();
        List<ModelPart.Cube> own = allCubes(part);
        if (!own.isEmpty()) return List.of(new Layer(own, 0F, 0F, 0F));
        List<Layer> out = new ArrayList<>();
        collectLayers(part, 0F, 0F, 0F, 0, out);
        return out;
    }

    private static void collectLayers(ModelPart part, float x, float y, float z, int depth, List<Layer> out) {
        // Recursion stops past depth 3, or when the list already holds more than 64 layers on
        // entry. A child that has cubes is not descended further.
        if (part == null || depth > 3 || out.size() > 64) return;
        for (ModelPart child : childrenOf(part).values()) {
            if (child == null) continue;
            // Example: a child at X 2 with a grandchild at X 3 gives a layer offset of 5 when only
            // the grandchild has cubes.
            float cx = x + child.f_104200_, cy = y + child.f_104201_, cz = z + child.f_104202_;
            List<ModelPart.Cube> own = allCubes(child);
            if (!own.isEmpty()) {
                out.add(new Layer(own, cx, cy, cz));
            } else {
                collectLayers(child, cx, cy, cz, depth + 1, out);
            }
        }
    }

    private static float[] targetBounds(Target target) {
        if (target == null) return null;
        // A target without layers is measured through partBounds of its stem part.
        if (target.layers() == null || target.layers().isEmpty()) {
            return partBounds(target.stem().part(), null);
        }
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (Layer layer : target.layers()) {
            if (layer == null || layer.cubes() == null || layer.cubes().isEmpty()) continue;
            for (ModelPart.Cube cube : layer.cubes()) {
                if (cube == null) continue;
                // Each cube's box is shifted by its layer offset. Example: a cube from X -1 to 3
                // in a layer at X 2 spans 1 to 5.
                minX = Math.min(minX, cube.f_104335_ + layer.x());
                minY = Math.min(minY, cube.f_104336_ + layer.y());
                minZ = Math.min(minZ, cube.f_104337_ + layer.z());
                maxX = Math.max(maxX, cube.f_104338_ + layer.x());
                maxY = Math.max(maxY, cube.f_104339_ + layer.y());
                maxZ = Math.max(maxZ, cube.f_104340_ + layer.z());
            }
        }
        // minX > maxX means no cube was seen, so null is returned.
        if (minX > maxX) return null;
        return new float[]{minX, minY, minZ, maxX, maxY, maxZ};
    }

    /** The part's own cubes, or, when it has none, those of its child parts (up to three levels). */
    private static List<ModelPart.Cube> cubesOf(ModelPart part) {
        if (part == null) return List.of();
        List<ModelPart.Cube> own = allCubes(part);
        // Unlike layersOf, child cubes are returned flat without their offsets, so bounds taken
        // from this list ignore where the children sit.
        if (!own.isEmpty()) return own;
        List<ModelPart.Cube> out = new ArrayList<>();
        collectChildCubes(part, out, 0);
        return out;
    }

    private static void collectChildCubes(ModelPart part, List<ModelPart.Cube> out, int depth) {
        // The size cap is checked on entry to each call, and a child with cubes is not descended
        // further.
        if (part == null || depth > 3 || out.size() > 128) return;
        for (ModelPart child : childrenOf(part).values()) {
            if (child == null) continue;
            List<ModelPart.Cube> own = allCubes(child);
            if (!own.isEmpty()) {
                out.addAll(own);
            } else {
                collectChildCubes(child, out, depth + 1);
            }
        }
    }

    private static ModelPart resolveField(Model model, String fieldPath) {
        String[] parts = MorphArmProfiles.splitFieldPath(fieldPath);
        if (parts == null) return null;
        Object cur = model;
        // Each dotted step reads a field of the previous object, which may be any non-JDK object;
        // only the last value must be a ModelPart.
        for (String name : parts) {
            cur = readField(cur, name);
            if (cur == null) return null;
        }
        return cur instanceof ModelPart part ? part : null;
    }

    /** Reads an instance field by name from the object's class hierarchy; JDK classes and arrays are skipped. */
    private static Object readField(Object owner, String name) {
        if (owner == null || name == null || name.isEmpty()) return null;
        Class<?> cls = owner.getClass();
        // JDK classes and arrays end the walk, so a path cannot read into lists or maps.
        if (cls.getName().startsWith("java.") || cls.isArray()) return null;
        // Each class's field table is built once through scanAllFields.
        Field field = PART_FIELD_BY_NAME.computeIfAbsent(cls,
                        MorphHandRenderHandler::scanAllFields)
                .get(name);
        if (field != null) {
            try {
                return field.get(owner);
            } catch (Throwable ignored) {
                return null;
            }
        }
        // Vanilla fox and horse legs are read through accessors when no field matches the name.
        return vanillaPart(owner, name);
    }

    /** Front legs of vanilla fox and horse models by name. */
    private static Object vanillaPart(Object owner, String name) {
        try {
            // The casts rely on the FoxModelHandAccessor and HorseModelHandAccessor mixins being
            // applied to these classes; a failure is swallowed and gives null. Only the exact
            // names rightFrontLeg and leftFrontLeg are recognised.
            if (owner instanceof FoxModel<?>) {
                FoxModelHandAccessor f = (FoxModelHandAccessor) owner;
                if ("rightFrontLeg".equals(name)) return f.morphsofpkg$foxRightFrontLeg();
                if ("leftFrontLeg".equals(name)) return f.morphsofpkg$foxLeftFrontLeg();
            }
            if (owner instanceof HorseModel<?>) {
                HorseModelHandAccessor h = (HorseModelHandAccessor) owner;
                if ("rightFrontLeg".equals(name)) return h.morphsofpkg$horseRightFrontLeg();
                if ("leftFrontLeg".equals(name)) return h.morphsofpkg$horseLeftFrontLeg();
            }
        } catch (Throwable ignored) { /* accessor unavailable */ }
        return null;
    }

    /** All the class hierarchy's accessible instance fields (name->Field), stopping at JDK classes. */
    private static Map<String, Field> scanAllFields(Class<?> cls) {
        Map<String, Field> out = new LinkedHashMap<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            // The walk stops at the first JDK class, so fields of JDK superclasses never enter the
            // table.
            if (c.getName().startsWith("java.")) break;
            for (Field f : c.getDeclaredFields()) {
                if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) continue;
                // A field that cannot be made accessible is left out, so readField sends its name
                // to vanillaPart.
                try { f.setAccessible(true); } catch (Throwable ignored) { continue; }
                out.putIfAbsent(f.getName(), f); // the subclass's own field hides the parent one with the same name
            }
        }
        // Map.copyOf makes the cached table immutable.
        return Map.copyOf(out);
    }

    private static List<Target> collect(Model model, String[] paths, float thickness) {
        List<Target> out = new ArrayList<>();
        // hasDrawablePath gates the loop. Each resolved path becomes a Target without layers,
        // drawn later from its stem part's cubes.
        if (!MorphArmProfiles.hasDrawablePath(paths)) return out;
        for (String path : paths) {
            Stem stem = resolve(model, path);
            if (stem != null) out.add(Target.whole(stem, thickness));
        }
        return out;
    }

    /** A profile field path that does not resolve on the morph model -> once-only warning; no hand is drawn. */
    private static void warnMissingField(EntityType<?> type, boolean right, Model model, String[] fields) {
        // Models without any ModelPart field are not warned about.
        if (model != null && !hasModelPartField(model)) return;
        // The key joins the type and the side, so each side of a type warns separately, at most
        // once while the static set lives.
        String key = type + (right ? ":R" : ":L");
        if (!WARNED_FIELDS.add(key)) return;
        LOGGER.warn("[MorphEl] '{}' için {} el alanı çözülemedi: {} (model {}) — bu canlıda el çizilmiyor (v1.0.148 kuralı: yanlış parçayı el yapma).",
                type, right ? "sağ" : "sol", Arrays.toString(fields),
                model == null ? "?" : model.getClass().getName());
    }

    /** Whether the model's class hierarchy declares any {@link ModelPart} field. */
    private static boolean hasModelPartField(Object model) {
        try {
            // This only inspects declared field types, static ones included, without setting
            // accessibility, and stops at the first JDK class.
            for (Class<?> c = model.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                if (c.getName().startsWith("java.")) break;
                for (Field f : c.getDeclaredFields()) {
                    if (ModelPart.class.isAssignableFrom(f.getType())) return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return true; // unreadable model: assume it has parts, so the warning is still logged.
        }
    }

    private static MorphArmProfiles.Profile profileOf(EntityType<?> type) {
        try {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
            // Keyed by registry id; a missing key or any failure gives null, which sends layoutFor
            // to discovery.
            return id == null ? null : MorphArmProfiles.forId(id.toString());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Arm part for the given side: searched by name in the part tree, then in ModelPart fields. */
    private static ModelPart discoverArmPart(Model model, boolean right) {
        ModelPart root = rootOf(model);
        if (root != null) {
            ModelPart fromTree = searchTree(root, right);
            if (fromTree != null) return fromTree;
        }
        return searchFields(model, right);
    }

    private static ModelPart rootOf(Model model) {
        // Only a HierarchicalModel exposes a root here. Other models, or a root getter that
        // throws, give null and send callers to field-based searches.
        if (model instanceof HierarchicalModel<?> hm) {
            try {
                return hm.m_142109_();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Breadth-first search by part name: an exact arm name returns at once; otherwise the first matching
     * child of the first level that has one is returned.
     */
    private static ModelPart searchTree(ModelPart root, boolean right) {
        try {
            ArrayDeque<ModelPart> queue = new ArrayDeque<>();
            queue.add(root);
            int guard = 0;
            // The guard caps the search at 512 polled parts.
            while (!queue.isEmpty() && guard++ < 512) {
                ModelPart part = queue.poll();
                if (part == null) continue;
                Map<String, ModelPart> children = childrenOf(part);
                ModelPart weak = null;
                for (var entry : children.entrySet()) {
                    ModelPart candidate = entry.getValue();
                    if (candidate == null || !MorphArmProfiles.isArmPartName(entry.getKey(), right)) continue;
                    // An exact name ends the search at once. A loose match is held until all of
                    // this parent's children are checked, then returned before going deeper.
                    if (MorphArmProfiles.isExactArmName(entry.getKey(), right)) return candidate;
                    if (weak == null) weak = candidate;
                }
                if (weak != null) return weak;
                for (ModelPart child : children.values()) if (child != null) queue.add(child);
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Arm part from the model's declared ModelPart fields: an exact name wins, else the first match. */
    private static ModelPart searchFields(Model model, boolean right) {
        // An exact-name field wins even when a loose match came earlier. Fields that are null, not
        // a ModelPart, or unreadable are skipped.
        List<Field> fields = PART_FIELDS.computeIfAbsent(model.getClass(),
                MorphHandRenderHandler::scanPartFields);
        ModelPart firstFind = null;
        for (Field field : fields) {
            if (!MorphArmProfiles.isArmPartName(field.getName(), right)) continue;
            ModelPart value;
            try {
                Object fv = field.get(model);
                if (!(fv instanceof ModelPart fp)) continue;
                value = fp;
            } catch (Throwable ignored) {
                continue;
            }
            if (MorphArmProfiles.isExactArmName(field.getName(), right)) return value;
            if (firstFind == null) firstFind = value;
        }
        return firstFind;
    }

    /** Declared ModelPart fields of the class hierarchy that could be made accessible. */
    private static List<Field> scanPartFields(Class<?> cls) {
        // Walks up to Object, adding fields declared with a ModelPart type in subclass-first
        // order; the cached list is immutable.
        List<Field> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                } catch (Throwable ignored) {
                    continue; // inaccessible field is not cached
                }
                out.add(f);
            }
        }
        return List.copyOf(out);
    }

    private static Map<String, ModelPart> childrenOf(ModelPart part) {
        try {
            // Casting through Object lets the compiler accept the cast to the mixin interface,
            // which ModelPart itself does not declare. Any failure yields an empty map.
            Map<String, ModelPart> kids = ((ModelPartCubesAccessor) (Object) part).morphsofpkg$children();
            return kids == null ? Map.of() : kids;
        } catch (Throwable ignored) {
            return Map.of(); // inaccessible hierarchy -> empty
        }
    }

    /** Model-space min/max of the given cubes, or of the part's cubes when none are given. */
    private static float[] partBounds(ModelPart part, List<ModelPart.Cube> directCubes) {
        if (part == null) return null;
        // Non-empty directCubes take priority; otherwise cubesOf is used, whose child cubes carry
        // no offsets.
        List<ModelPart.Cube> cubes = directCubes != null && !directCubes.isEmpty() ? directCubes : cubesOf(part);
        if (cubes == null || cubes.isEmpty()) return null;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (ModelPart.Cube cube : cubes) {
            if (cube == null) continue;
            minX = Math.min(minX, cube.f_104335_);
            minY = Math.min(minY, cube.f_104336_);
            minZ = Math.min(minZ, cube.f_104337_);
            maxX = Math.max(maxX, cube.f_104338_);
            maxY = Math.max(maxY, cube.f_104339_);
            maxZ = Math.max(maxZ, cube.f_104340_);
        }
        if (minX > maxX) return null;
        return MorphArmProfiles.bounds(new float[]{minX, minY, minZ}, new float[]{maxX, maxY, maxZ});
    }

    private static List<ModelPart.Cube> allCubes(ModelPart part) {
        if (part == null) return List.of();
        try {
            // Reads the cube list through the same mixin accessor; a null list or a failed cast
            // gives an empty list.
            List<ModelPart.Cube> cubes = ((ModelPartCubesAccessor) (Object) part).morphsofpkg$cubes();
            return cubes == null ? List.of() : cubes;
        } catch (Throwable ignored) {
            return List.of(); // -> no geometry
        }
    }

    private static Stem resolve(Model model, String path) {
        ModelPart root = rootOf(model);
        if (root == null) return null;
        // Candidate step lists from resolveCandidates are tried in order, and the first that walks
        // fully wins.
        for (String[] steps : MorphArmProfiles.resolveCandidates(path)) {
            Stem stem = walk(root, steps);
            if (stem != null) return stem;
        }
        return null;
    }

    /** Walks the child names from the root, summing the part offsets; any missing step yields null. */
    private static Stem walk(ModelPart root, String[] steps) {
        if (steps == null || steps.length == 0) return null;
        try {
            // Offsets start from the root's own and add each child's. Example: a root at Y 24 and
            // a child at (-5, -2, 0) give a stem at (-5, 22, 0). The catch turns any failure
            // during the walk into null.
            float x = root.f_104200_, y = root.f_104201_, z = root.f_104202_;
            ModelPart current = root;
            for (String name : steps) {
                current = current.m_171324_(name);
                x += current.f_104200_;
                y += current.f_104201_;
                z += current.f_104202_;
            }
            return new Stem(current, x, y, z);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Copies position, rotation, movement state, swing and item use from the player onto the fake entity. */
    private static void syncPose(Player player, LivingEntity target, float partialTick) {
        // Runs before every mob or player-morph draw so the fake entity matches this frame. The
        // attack value is smoothed through RenderUtils with partialTick rather than copied.
        target.m_20359_(player);
        target.m_146922_(player.m_146908_());
        target.m_146926_(player.m_146909_());
        target.f_20885_ = player.f_20885_;
        target.f_20883_ = player.f_20883_;
        target.f_20884_ = player.f_20884_;
        target.f_20886_ = player.f_20886_;
        target.f_19860_ = player.f_19860_;
        target.f_19859_ = player.f_19859_;
        target.m_6853_(player.m_20096_());
        target.m_20260_(player.m_6144_());
        target.m_6858_(player.m_20142_());
        target.f_20921_ = RenderUtils.getSmoothAttackAnim(player, partialTick);
        target.f_20913_ = player.f_20913_;
        target.f_20911_ = player.f_20911_;
        target.f_20912_ = player.f_20912_;
        // When the player's m_6117_ is true, the same hand and its stack are applied to the
        // target; otherwise m_5810_ is called on it.
        if (player.m_6117_()) {
            InteractionHand hand = player.m_7655_();
            target.m_21008_(hand, player.m_21120_(hand));
            target.m_6672_(hand);
        } else {
            target.m_5810_();
        }
    }

    // Types
    private record NamedPart(String name, ModelPart part) {}

    /**
     * A part plus the offset summed along its resolved path, in model units.
     */
    private record Stem(ModelPart part, float x, float y, float z) {}

    /**
     * Cubes drawn together, shifted by an offset in model units relative to the target's part.
     */
    private record Layer(List<ModelPart.Cube> cubes, float x,
                         float y, float z) {}

    /**
     * One limb to draw. Empty layers mean the stem part's own cubes are drawn, and the first
     * target's thickness scales the cross-section in fitToSlot.
     */
    private record Target(Stem stem, float thickness, List<Layer> layers) {
        static Target whole(Stem stem, float thickness) {
            return new Target(stem, thickness, List.of());
        }
    }

    /**
     * Targets plus the side's anchor, the scale used when fitting fails, the length to fit to, and
     * whether the width cap applies.
     */
    private record ArmLayout(List<Target> targets, float anchorX, float anchorY,
                             float anchorZ, float fallbackScale, float lengthUnits, boolean autoScale) {
        boolean isEmpty() { return targets == null || targets.isEmpty(); }
    }

    /**
     * Rotated base bounds, crossScale (lengthScale times thickness), the fit angles in degrees
     * used to rotate the other targets, the final rotations in radians, and the placement.
     */
    private record Fitted(float[] bounds, float crossScale, float lengthScale, float thickness, float fitXDeg, float fitZDeg,
                          float rotX, float rotY, float rotZ,
                          MorphArmProfiles.Placement place) {}
}

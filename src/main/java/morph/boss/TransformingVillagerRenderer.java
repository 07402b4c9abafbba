package morph.boss;

import com.mojang.blaze3d.vertex.PoseStack;

import morph.mixin.IronGolemAttackAccessor;
import morph.mixin.WalkAnimationAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;

/**
 * Renders the transforming boss villager. While ascending it draws the winged villager
 * model ({@link WingedVillagerModel}) shrinking and fading; during the finale and the boss
 * phases it hands rendering to the vanilla renderer of that form, pointed at a client-only
 * "dummy" LivingEntity that mirrors the villager's position, rotation and animation state.
 * Otherwise the winged villager model is drawn.
 */
@OnlyIn(Dist.CLIENT)
public class TransformingVillagerRenderer
        extends MobRenderer<TransformingVillagerEntity, WingedVillagerModel> {

    private static final ResourceLocation TEXTURE = new ResourceLocation("morphsofpkg",
            "textures/entity/transforming_villager.png");

    /** Light dummy copy of the boss form currently shown (one per phase). */
    private LivingEntity dummy;
    private BossPhase dummyPhase;
    /** Light dummy copy of the finale form -- separate from phase dummy. */
    private LivingEntity finaleDummy;
    private EntityType<?> finaleType;
    /** Villager tick count the dummy was last ticked for. */
    private int syncedTick = Integer.MIN_VALUE;
    private int sonicBoomStart = Integer.MIN_VALUE;
    // Walk-animation feed for the dummy: movement is estimated from the villager
    // and written into the dummy's walk-animation state (exposed via Mixin
    // accessors) so legs/arms animate like on the real boss.
    private float dummyWalkPosition, dummyWalkSpeed, dummyWalkSpeedOld;
    /**
     * The target speed changes only once per window. For example, 0.2 blocks moved over 4 ticks
     * averages 0.05 per tick, which gives a target of 0.2.
     */
    private static final int WALK_WINDOW_TICKS = 4; // average movement over this many ticks
    private float walkTarget;
    private double walkAccum;
    private int walkTicks;
    private double walkLastX, walkLastY, walkLastZ;
    private boolean walkLastValid;

    public TransformingVillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new WingedVillagerModel(context.m_174023_(WingedVillagerModel.LAYER)), 0.7F);
        this.f_114478_ = 0.9F;
    }

    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(WingedVillagerModel.LAYER, WingedVillagerModel::createBodyLayer);
    }

    @Override
    public ResourceLocation m_5478_(TransformingVillagerEntity entity) {
        // Only used when we fall back to the villager render; the boss paths use theirs.
        return switch (entity.getPhase()) {
            case GOLEM -> new ResourceLocation("textures/entity/iron_golem/iron_golem.png");
            case WITHER -> new ResourceLocation("textures/entity/wither/wither.png");
            case WARDEN -> new ResourceLocation("textures/entity/warden/warden.png");
            default -> TEXTURE;
        };
    }

    @Override
    public void m_7392_(TransformingVillagerEntity entity, float yaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int light) {
        // The shadow is drawn after this returns, at full strength unless the ascension fades it.
        this.f_114478_ = 0.9F;
        // Ascension: the winged villager shell rises, shrinks and fades out.
        if (entity.isAscending()) {
            // At a = 0.5 the scale is 0.58 and the alpha is 1 - 0.25 = 0.75. At a = 1 the model is
            // at 0.16 scale and fully transparent.
            float a = entity.getAscendProgress(partialTicks);
            float scale = Mth.m_14179_(a, 1.0F, 0.16F);
            this.f_115290_.setRenderAlpha(1.0F - a * a); // quadratic fade
            this.f_114478_ = 0.9F * (1.0F - a);
            // The push and pop keep the rise and scale local to this draw. Model alpha is restored
            // before returning, because this renderer instance also draws every other villager of
            // this type.
            poseStack.m_85836_();
            poseStack.m_85837_(0.0, a * 0.7, 0.0);
            poseStack.m_85841_(scale, scale, scale);
            super.m_7392_(entity, yaw, partialTicks, poseStack, buffer, light);
            poseStack.m_85849_();
            this.f_115290_.setRenderAlpha(1.0F);
            return;
        }
        // Finale form: render it through its own dummy with the vanilla renderer.
        if (entity.isFinaleActive()) {
            BossFinale finale = entity.getFinaleForm();
            // With no finale form, or a type that isn't a LivingEntity, rendering falls through to
            // the phase path below.
            LivingEntity form = finale == null ? null : finaleDummy(finale, entity);
            if (form != null) {
                renderVanilla(form, yaw, partialTicks, poseStack, buffer, light);
                return;
            }
        }
        // Boss phases render as the full vanilla boss through an animated dummy. Falls back to
        // the plain villager mesh only if the dummy can't be created.
        if (!entity.getPhase().usesVillagerModel()) {
            LivingEntity form = formFor(entity);
            if (form != null) {
                renderVanilla(form, yaw, partialTicks, poseStack, buffer, light);
                return;
            }
        }
        super.m_7392_(entity, yaw, partialTicks, poseStack, buffer, light);
    }

    /** Light client-only copy of the chosen finale form, mirroring the villager each tick
     *  -- same mechanism as the phase dummies. */
    private LivingEntity finaleDummy(BossFinale finale, TransformingVillagerEntity src) {
        EntityType<?> type = finale.type();
        // A new dummy is built only when the finale type or the client level changes. syncedTick
        // and the walk state are shared with the phase dummy, so they are reset here so the new
        // dummy ticks and animates from scratch.
        Level level = Minecraft.m_91087_().f_91073_;
        if (finaleDummy == null || finaleType != type || finaleDummy.m_9236_() != level) {
            // With no client level there is nothing to build the dummy in; returning null sends
            // the caller to its fallback.
            if (level == null) return null;
            Entity e = type.m_20615_(level);
            if (!(e instanceof LivingEntity le)) return null;
            le.m_20225_(true);
            le.m_20242_(true);
            le.m_20331_(true);
            le.m_6593_(null);
            le.m_20340_(false);
            finaleDummy = le;
            finaleType = type;
            syncedTick = Integer.MIN_VALUE;
            resetWalkAnimation();
        }
        syncDummy(finaleDummy, src);
        return finaleDummy;
    }

    private LivingEntity formFor(TransformingVillagerEntity src) {
        BossPhase phase = src.getPhase();
        // The dummy is rebuilt only on a phase or client level change, so animation state on it
        // carries across frames within one phase.
        Level level = Minecraft.m_91087_().f_91073_;
        if (dummy == null || dummyPhase != phase || dummy.m_9236_() != level) {
            if (level == null) return null;
            dummy = switch (phase) {
                case GOLEM -> new IronGolem(EntityType.f_20460_, level);
                case WITHER -> new WitherBoss(EntityType.f_20496_, level);
                case WARDEN -> new Warden(EntityType.f_217015_, level);
                default -> null;
            };
            if (dummy == null) return null;
            dummy.m_20225_(true);
            dummy.m_20242_(true);
            dummy.m_20331_(true);
            dummy.m_6593_(null);     // never draw its name over the villager
            dummy.m_20340_(false);
            dummyPhase = phase;
            syncedTick = Integer.MIN_VALUE;
            // The reset makes the new Warden replay a sonic boom already in progress.
            sonicBoomStart = Integer.MIN_VALUE;
            resetWalkAnimation();
        }
        syncDummy(dummy, src);
        return dummy;
    }

    /** Mirror the villager's pose onto the dummy, tick it once per villager tick and
     *  copy over the animation state each boss form needs. */
    private void syncDummy(LivingEntity le, TransformingVillagerEntity src) {
        // The pose is copied every frame so the dummy follows the villager between ticks.
        copyPose(le, src);
        // The dummy is ticked at most once per villager tick, even though this runs once per
        // rendered frame.
        if (syncedTick != src.f_19797_) {
            syncedTick = src.f_19797_;
            // The count is set one below the villager's so the dummy's own tick brings it back
            // level.
            le.f_19797_ = src.f_19797_ - 1;
            le.m_8119_();
            // The pose is copied again and motion cleared so whatever the tick moved is discarded
            // and nothing builds up across ticks.
            copyPose(le, src);
            le.m_20334_(0, 0, 0);
            le.f_19789_ = 0f;
            updateDummyWalk(le, src);
        }
        le.m_21153_(le.m_21233_());
        le.f_20919_ = 0;
        le.f_20916_ = src.f_20916_;
        le.f_20917_ = src.f_20917_;
        le.f_20921_ = src.f_20921_;
        le.f_20920_ = src.f_20920_;
        // Iron-golem arm swing: drive its attack-animation tick from the
        // villager's attack animation so the dummy's arm actually swings.
        if (le instanceof IronGolem ig) {
            // The villager's 0..1 attack progress maps onto 10..1 golem ticks. For example, 0.5
            // gives 5 and 0.96 gives round(0.4) = 0, which is raised to 1 so a live swing never
            // reads as idle.
            float attackProgress = Mth.m_14036_(src.f_20921_, 0f, 1f);
            boolean swinging = src.f_20911_ || attackProgress > 0.001f;
            float eased = swinging ? attackProgress : 0f;
            int tick = eased <= 0f ? 0 : Math.round((1f - eased) * 10f);
            if (tick <= 0 && eased > 0f) tick = 1;
            ((IronGolemAttackAccessor) ig).morphsofpkg$setAttackAnimationTick(tick);
        }
        if (le instanceof Mob m) {
            m.m_21561_(src.m_5448_() != null);
        }
        // Wither side heads aim at the nearest player.
        if (le instanceof WitherBoss w) {
            w.m_31510_(0); // no invulnerability glow on the dummy
            // If no player is within 48 blocks, both side heads get id 0.
            Player target = le.m_9236_().m_45930_(src, 48.0);
            int tid = target == null ? 0 : target.m_19879_();
            // The id is written only when it differs.
            if (w.m_31512_(1) != tid) w.m_31454_(1, tid);
            if (w.m_31512_(2) != tid) w.m_31454_(2, tid);
        }
        // Warden sonic boom: replay the villager's charge start on the
        // dummy so the animation plays as on the boss.
        if (le instanceof Warden warden) {
            int start = src.getSonicBoomAnimStart();
            // Any change of start is recorded, but only a non-negative start restarts the
            // animation.
            if (start != sonicBoomStart) {
                sonicBoomStart = start;
                if (start >= 0) warden.f_219314_.m_216977_(start); // animate from this tick
            }
        }
    }

    /**
     * Drive the dummy's vanilla walk-animation state from the villager's measured
     * speed. The speed is averaged over a small window and eased, then fed in along
     * with the accumulated position — the fields WalkAnimationState normally derives
     * from real entity movement.
     */
    private void updateDummyWalk(LivingEntity le, TransformingVillagerEntity src) {
        // The first sample after a reset only records the position, so no delta is measured from
        // stale coordinates.
        if (!walkLastValid) {
            walkLastX = src.m_20185_();
            walkLastY = src.m_20186_();
            walkLastZ = src.m_20189_();
            walkLastValid = true;
            return;
        }
        double dx = src.m_20185_() - walkLastX;
        double dy = src.m_20186_() - walkLastY;
        double dz = src.m_20189_() - walkLastZ;
        walkLastX = src.m_20185_();
        walkLastY = src.m_20186_();
        walkLastZ = src.m_20189_();
        walkAccum += Mth.m_184648_(dx, dy, dz);
        if (++walkTicks >= WALK_WINDOW_TICKS) {
            float avg = (float) (walkAccum / walkTicks);
            // For example, an average of 0.1 blocks per tick gives 0.4. Anything at or above 0.25
            // caps at 1.
            walkTarget = Math.min(avg * 4f, 1f); // 0.25 blocks/tick -> full walk speed
            walkAccum = 0;
            walkTicks = 0;
        }
        dummyWalkSpeedOld = dummyWalkSpeed;
        // Each tick closes 40% of the gap. Easing from 0 toward 1 gives 0.4, then 0.64, then
        // 0.784.
        dummyWalkSpeed += (walkTarget - dummyWalkSpeed) * 0.4f; // ease in/out
        // The position accumulates speed; old and new speed are both written so the walk animation
        // can blend between ticks.
        dummyWalkPosition += dummyWalkSpeed;
        WalkAnimationAccessor wa =
            (WalkAnimationAccessor) le.f_267362_;
        wa.morphsofpkg$setSpeedOld(dummyWalkSpeedOld);
        wa.morphsofpkg$setSpeed(dummyWalkSpeed);
        wa.morphsofpkg$setPosition(dummyWalkPosition);
    }

    private void resetWalkAnimation() {
        dummyWalkPosition = 0f;
        dummyWalkSpeed = 0f;
        dummyWalkSpeedOld = 0f;
        walkTarget = 0f;
        walkAccum = 0;
        walkTicks = 0;
        walkLastValid = false;
    }

    private void copyPose(LivingEntity le, TransformingVillagerEntity src) {
        le.m_6034_(src.m_20185_(), src.m_20186_(), src.m_20189_());
        le.f_19854_ = src.f_19854_;
        le.f_19855_ = src.f_19855_;
        le.f_19856_ = src.f_19856_;
        le.f_19790_ = src.f_19790_;
        le.f_19791_ = src.f_19791_;
        le.f_19792_ = src.f_19792_;
        le.m_146922_(src.m_146908_());
        le.f_19859_ = src.f_19859_;
        le.m_146926_(src.m_146909_());
        le.f_19860_ = src.f_19860_;
        le.f_20885_ = src.f_20885_;
        le.f_20886_ = src.f_20886_;
        le.f_20883_ = src.f_20883_;
        le.f_20884_ = src.f_20884_;
    }

    private void renderVanilla(LivingEntity dummy, float yaw, float partialTicks,
                               PoseStack poseStack, MultiBufferSource buffer, int light) {
        EntityRenderer<? super LivingEntity> renderer = Minecraft.m_91087_()
                .m_91290_().m_114382_(dummy);
        // If there is no renderer for the dummy, nothing is drawn this frame.
        if (renderer == null) return;
        renderer.m_7392_(dummy, yaw, partialTicks, poseStack, buffer, light);
    }
}

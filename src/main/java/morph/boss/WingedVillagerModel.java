package morph.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Winged villager model. Wings hang off the arms and flap while the villager flies,
 * transforms, talks or ascends; the whole model can be faded out via
 * {@link #setRenderAlpha(float)}.
 */
@OnlyIn(Dist.CLIENT)
public class WingedVillagerModel extends EntityModel<TransformingVillagerEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("morphsofpkg", "transforming_villager"), "main");

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart arms;
    private final ModelPart leftLeg;
    private final ModelPart rightLeg;
    private final ModelPart leftWing;
    private final ModelPart rightWing;
    private final ModelPart leftFeathers;  // feather sub-meshes of the wings
    private final ModelPart leftSweep;
    private final ModelPart rightFeathers;
    private final ModelPart rightSweep;
    private final float armsBaseX;
    private final float leftWingBaseZ;
    private final float rightWingBaseZ;
    private final float leftWingBaseX;
    private final float rightWingBaseX;
    private final float leftFeathersBaseZ;
    private final float leftSweepBaseZ;
    private final float rightFeathersBaseZ;
    private final float rightSweepBaseZ;
    // 0..1 smoothing for the wing flap (ramps the wings in/out instead of snapping).
    private float wingPower;
    // Used by the ascension: the whole model fades out while the villager scales down.
    private float renderAlpha = 1.0F;

    public WingedVillagerModel(ModelPart root) {
        super(RenderType::m_110473_); // translucent so renderAlpha can fade the model
        this.root = root;
        this.head = root.m_171324_("head");
        this.arms = root.m_171324_("arms");
        ModelPart leg = root.m_171324_("bacak");
        this.leftLeg = leg.m_171324_("left_leg");
        this.rightLeg = leg.m_171324_("right_leg");
        ModelPart kanatlar = arms.m_171324_("kanatlar");
        this.leftWing = kanatlar.m_171324_("kanat3");
        this.rightWing = kanatlar.m_171324_("kanat2");
        this.leftFeathers = leftWing.m_171324_("bone2");
        this.leftSweep = leftWing.m_171324_("bone3");
        this.rightFeathers = rightWing.m_171324_("bone10");
        this.rightSweep = rightWing.m_171324_("bone11");
        // Base angles are read once from the freshly built parts. Animation later sets absolute
        // angles from these values, so they must be captured before any pose is applied.
        this.armsBaseX = arms.f_104203_;
        this.leftWingBaseZ = leftWing.f_104205_;
        this.rightWingBaseZ = rightWing.f_104205_;
        this.leftWingBaseX = leftWing.f_104203_;
        this.rightWingBaseX = rightWing.f_104203_;
        this.leftFeathersBaseZ = leftFeathers.f_104205_;
        this.leftSweepBaseZ = leftSweep.f_104205_;
        this.rightFeathersBaseZ = rightFeathers.f_104205_;
        this.rightSweepBaseZ = rightSweep.f_104205_;
    }

    /**
     * The mesh layout lives in VillagerBossMesh; the part names looked up in the constructor must
     * exist there.
     */
    public static LayerDefinition createBodyLayer() { return VillagerBossMesh.createBodyLayer(); }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertex, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        // The ascension fades the whole winged model away.
        root.m_104306_(poseStack, vertex, light, overlay, red, green, blue,
            alpha * Mth.m_14036_(renderAlpha, 0.0F, 1.0F));
    }

    public void setRenderAlpha(float alpha) {
        // The value is clamped here and again at render time, so the model's alpha is never pushed
        // outside 0..1.
        this.renderAlpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
    }

    @Override
    public void m_6973_(TransformingVillagerEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset every part each frame so a part never accumulates motion from a prior frame.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        // Head angles arrive in degrees and are converted to radians.
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);

        // Airborne: legs dangle with a slow sway. Grounded: legs and arms follow the limb swing.
        boolean hovering = entity.getPhase().flying() || entity.isTransforming();
        // When the phase flies or the villager is transforming, the legs hold a fixed spread with
        // a small sway and ignore limb swing.
        if (hovering) {
            float hover = Mth.m_14031_(ageInTicks * 0.08F) * 0.035F;
            leftLeg.f_104203_ = 0.16F + hover;
            rightLeg.f_104203_ = -0.13F + hover;
            arms.f_104203_ = armsBaseX - 0.1F;
        } else {
            // The legs move in opposite directions; the arms follow at 35% of the leg swing.
            float swing = Mth.m_14089_(limbSwing * 0.6662F) * 0.9F * limbSwingAmount;
            leftLeg.f_104203_ = swing;
            rightLeg.f_104203_ = -swing;
            arms.f_104203_ = armsBaseX + swing * 0.35F;
        }

        // Wings open slightly further while flying.
        boolean airborne = entity.getPhase().flying();
        float fold = airborne ? 0.1F : 0.0F;

        // Feather sub-meshes stay at their base angle.
        leftFeathers.f_104205_ = leftFeathersBaseZ;
        leftSweep.f_104205_ = leftSweepBaseZ;
        rightFeathers.f_104205_ = rightFeathersBaseZ;
        rightSweep.f_104205_ = rightSweepBaseZ;

        // Wings flap only on the villager model while flying, transforming, talking or
        // ascending; wingPower eases the flap in and out.
        boolean flapping = entity.getPhase().usesVillagerModel()
            && (entity.getPhase().flying() || entity.isTransforming() || entity.isTalking() || entity.isAscending());
        // Each call moves wingPower 16% of the remaining gap, for example 0, then 0.16, then
        // 0.294. This way a flap that starts or stops never snaps.
        wingPower = Mth.m_14179_(0.16F, wingPower, flapping ? 1.0F : 0.0F);

        // The root wing meshes carry the flap, scaled by the flap amplitude.
        float flapLevel = 1.25F;
        float flap = ageInTicks * flapLevel;
        float flapWave = Mth.m_14031_(flap);
        // At full power, transforming flaps with an amplitude of 0.78 radians and other flapping
        // states use 0.62.
        float flapAmp = (entity.isTransforming() ? 0.78F : 0.62F) * wingPower;
        // Shoulder breathe.
        float breathe = Mth.m_14031_(ageInTicks * 0.05F) * 0.012F;
        // The left and right offsets are mirrored, so breathe, fold and flap spread the wings
        // apart or together symmetrically.
        float restL = leftWingBaseZ + breathe + fold;
        float restR = rightWingBaseZ - breathe - fold;
        leftWing.f_104205_ = restL + flapWave * flapAmp;
        rightWing.f_104205_ = restR - flapWave * flapAmp;
        // Both wings share the same pitch wobble, a quarter cycle out of step with the roll.
        leftWing.f_104203_ = leftWingBaseX + Mth.m_14089_(flap) * 0.09F * wingPower;
        rightWing.f_104203_ = rightWingBaseX + Mth.m_14089_(flap) * 0.09F * wingPower;

        // The talking pose overrides the arm and head pitch set above, so it has to stay after
        // them.
        if (entity.isTalking()) {
            arms.f_104203_ = armsBaseX - 0.55F;
            head.f_104203_ = -0.12F;
            float flutter = Mth.m_14031_(ageInTicks * 0.12F) * 0.03F;
            leftWing.f_104205_ += flutter;
            rightWing.f_104205_ -= flutter;
        }

        // The bob amplitude is 1.4 while talking, 0.7 while transforming and 0.85 otherwise, all
        // on the same 0.12 rate.
        float hover = entity.isTalking() ? 1.4F : (entity.isTransforming() ? 0.7F : 0.85F);
        root.f_104201_ = Mth.m_14031_(ageInTicks * 0.12F) * hover;
        root.f_104203_ = entity.isTalking() ? 0.06F : 0.0F;
    }
}

package morph;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Soul Belt 3-D model: a leather band with eight small skull charms hung
 * on it, each given an independent sinusoidal sway in {@link #m_6973_}.
 */
@OnlyIn(Dist.CLIENT)
public class SoulBeltModel extends EntityModel<AbstractClientPlayer> {

    /** Skull charms on the band. */
    public static final int CHARM_COUNT = 8;

    /** Uniform scale for every skull charm. */
    public static final float CHARM_SCALE = 0.35F;

    /**
     * Extra px each charm is pushed outward from the belt so charms clear the
     * waist.
     */
    public static final float CHARM_CLEARANCE = 1.5F;

    /**
     * Lift in px applied to every charm.
     */
    public static final float CHARM_LIFT = 0.8F;

    /** The eight skull children baked under the {@code belt} band. */
    private static final String[] CHARM_NAMES = {
            "skull", "skull2", "skull3", "skull4",
            "skull5", "skull6", "skull7", "skull8"
    };

    private final ModelPart band;
    /**
     * The charms are filled in the constructor in CHARM_NAMES order, and index i also sets each
     * charm's sway phase.
     */
    private final ModelPart[] charms = new ModelPart[CHARM_COUNT];
    // Each charm's base pose, captured once at construction. setupAnim restores
    // these before layering the sway deltas, so the sway never compounds.
    private final float[] baseXRot = new float[CHARM_COUNT];
    private final float[] baseYRot = new float[CHARM_COUNT];
    private final float[] baseZRot = new float[CHARM_COUNT];
    private final float[] baseX = new float[CHARM_COUNT];
    private final float[] baseY = new float[CHARM_COUNT];
    private final float[] baseZ = new float[CHARM_COUNT];

    public SoulBeltModel(ModelPart root) {
        // The charms are children of `belt`.
        this.band = root.m_171324_("belt");
        for (int i = 0; i < CHARM_COUNT; i++) {
            // Each name must exist as a child of "belt" in createBodyLayer. CHARM_NAMES must hold
            // at least CHARM_COUNT entries or this loop overruns it.
            ModelPart charm = band.m_171324_(CHARM_NAMES[i]);
            charms[i] = charm;
            // Scale the skulls down to charm size.
            charm.f_233553_ = CHARM_SCALE;
            charm.f_233554_ = CHARM_SCALE;
            charm.f_233555_ = CHARM_SCALE;
            // Capture the baked pose (x/y/z in px, the rotation in rad). The
            // sway is layered on top of this base every frame.
            float dx = 0f, dz = 0f;
            // Charms are sorted by baked position with a 3 px threshold: |z| > 3 is front/back,
            // else |x| > 3 is a side charm, else a centre charm. Examples: skull4 at z 3.6104 gets
            // baseZ 5.1104; skull3 at x -4.245 gets baseX -5.745; skull at x 2.255, z -0.9438 is a
            // centre charm and gets baseZ -2.4438.
            if (Math.abs(charm.f_104202_) > 3f) {
                // Front/back charm — push outward along Z
                dz = Math.signum(charm.f_104202_) * CHARM_CLEARANCE;
            } else if (Math.abs(charm.f_104200_) > 3f) {
                // Side charm — push outward along X
                dx = Math.signum(charm.f_104200_) * CHARM_CLEARANCE;
            } else {
                // Charm near the centre — bias along ±Z
                dz = (charm.f_104202_ < 0 ? -1f : 1f) * CHARM_CLEARANCE;
            }
            baseX[i] = charm.f_104200_ + dx;
            // Y points down, so subtracting the lift raises the charm: skull's 2.0763 becomes
            // 1.2763.
            baseY[i] = charm.f_104201_ - CHARM_LIFT;
            baseZ[i] = charm.f_104202_ + dz;
            // These are read before any setupAnim runs, so they hold the baked angles.
            baseXRot[i] = charm.f_104203_;
            baseYRot[i] = charm.f_104204_;
            baseZRot[i] = charm.f_104205_;
        }
    }

    /**
     * Bakes the belt layout: the leather band with its two halves (the second
     * mirrored), and the eight skull charms hung on it.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // ---- band (model part "belt") ----
        PartDefinition band = root.m_171599_("belt",
                CubeListBuilder.m_171558_()
                        .m_171514_(24, 7)
                        .m_171488_(-4.8775F, -1.4362F, -0.6667F, 4.0F, 2.0F, 4.0F,
                                new CubeDeformation(0.45F))
                        .m_171514_(24, 7).m_171480_()
                        .m_171488_(-0.8775F, -1.4362F, -0.6667F, 4.0F, 2.0F, 4.0F,
                                new CubeDeformation(0.45F)),
                PartPose.m_171423_(0.8775F, 10.4362F, -1.3333F,
                        0.0F, 0.0F, 0.0F));

        // ---- 8 skull charms: a 7×5×5 skull, a 0-thick plate and a 6×4×3 jaw ----
        band.m_171599_("skull",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-3.5F, -2.9539F, -2.2229F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171481_(0.0F, -4.4539F, -0.2229F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171481_(-3.0F, 1.8263F, -2.1888F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(2.255F, 2.0763F, -0.9438F, 0.0F, -0.1745F, -0.0873F));
        band.m_171599_("skull2",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-3.5F, -2.9539F, -2.2229F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171481_(0.0F, -4.4539F, -0.2229F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171481_(-3.0F, 1.8263F, -2.1888F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(-1.245F, 2.0763F, -1.1938F, -0.0873F, 0.0F, 0.0436F));
        band.m_171599_("skull3",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-3.5F, -2.9539F, -2.2229F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171481_(0.0F, -4.4539F, -0.2229F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171481_(-3.0F, 1.8263F, -2.1888F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(-4.245F, 1.8263F, -1.1938F, -0.0298F, 0.4864F, 0.1458F));
        // back charms: boxes shifted along Z
        band.m_171599_("skull4",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-3.5F, -2.9539F, -2.7771F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171481_(0.0F, -4.4539F, -0.7771F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171481_(-3.0F, 2.0006F, -2.7354F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(2.255F, 1.8263F, 3.6104F, -0.0298F, -2.6552F, 0.1458F));
        band.m_171599_("skull5",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-3.5F, -2.9539F, -2.7771F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171481_(0.0F, -4.4539F, -0.7771F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171481_(-3.0F, 2.0006F, -2.7354F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(-4.495F, 1.8263F, 3.5104F, 0.0F, -3.3161F, -0.0873F));
        // A yaw of -3.1416 is a half turn, so this back charm faces outward; skull4 and skull5 use
        // nearby angles.
        band.m_171599_("skull6",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-3.5F, -2.9539F, -2.7771F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171481_(0.0F, -4.4539F, -0.7771F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171481_(-3.0F, 2.0006F, -2.7354F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(-1.245F, 2.0763F, 3.6104F, -0.0873F, -3.1416F, 0.0436F));
        // side charms
        band.m_171599_("skull7",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171481_(-3.5F, -2.9539F, -2.2229F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171481_(0.0F, -4.4539F, -0.2229F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171481_(-3.0F, 1.8263F, -2.1888F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(-5.495F, 0.5763F, 1.0562F, -0.2618F, 1.5708F, 0.0F));
        // This charm mirrors skull7: its texture faces are flipped and its yaw of -1.5708 (−90°)
        // is the negative of skull7's.
        band.m_171599_("skull8",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 16).m_171480_()
                        .m_171481_(-3.5F, -2.9539F, -2.2229F, 7.0F, 5.0F, 5.0F)
                        .m_171514_(24, 13).m_171480_()
                        .m_171481_(0.0F, -4.4539F, -0.2229F, 0.0F, 2.0F, 1.0F)
                        .m_171514_(24, 0).m_171480_()
                        .m_171481_(-3.0F, 1.8263F, -2.1888F, 6.0F, 4.0F, 3.0F),
                PartPose.m_171423_(3.74F, 0.5763F, 1.0562F, -0.2618F, -1.5708F, 0.0F));

        // All UV offsets above are laid out against a 64×64 texture.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // Gentle charm sway, scaled up slightly while walking. The sway is a
        // small DELTA layered on the captured base pose.
        float walk = Mth.m_14036_(limbSwingAmount, 0f, 1f);
        for (int i = 0; i < charms.length; i++) {
            ModelPart charm = charms[i];
            // The constructor sets every slot, so this check only guards the loop.
            if (charm == null) continue;
            // 0.785 is about π/4, so the eight phases span one full cycle and neighbouring charms
            // sway an eighth of a cycle apart.
            float phase = i * 0.785f;
            // Each frame assigns base plus delta, never adding to the current value, so the sway
            // cannot accumulate.
            charm.f_104203_ = baseXRot[i] + 0.05f * Mth.m_14089_(ageInTicks * 0.07f + phase);
            charm.f_104204_ = baseYRot[i] + 0.12f * Mth.m_14031_(ageInTicks * 0.045f + phase);
            // walk is clamped to 0..1, so the Z sway peaks at 0.06 + 0.3 = 0.36 rad. 0.6662 is the
            // vanilla humanoid limb-swing frequency, so the charms swing in step with the legs.
            charm.f_104205_ = baseZRot[i] + 0.06f * Mth.m_14031_(ageInTicks * 0.06f + phase * 1.7f)
                    + walk * 0.3f * Mth.m_14031_(limbSwing * 0.6662f + phase);
            // Reset translation to the base each frame, then add the bob.
            charm.f_104200_ = baseX[i];
            charm.f_104202_ = baseZ[i];
            // The bob is ±0.35 px around the lifted base. X and Z get no motion, only the reset.
            charm.f_104201_ = baseY[i] + 0.35f * Mth.m_14031_(ageInTicks * 0.09f + phase);
        }
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                               float red, float green, float blue, float alpha) {
        // Only the band is rendered directly; the charms draw as its children under the band's
        // transform.
        band.m_104306_(poseStack, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}

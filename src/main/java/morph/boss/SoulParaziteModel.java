package morph.boss;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Soul parasite model: a low crawler (the entity is 0.6 wide and 0.4 tall) with a flat body, a
 * head in front, four legs and a tail. Legs scuttle with the limb swing; the tail sways. While
 * the parasite hunts it rears its head up and its tail lashes faster.
 */
@OnlyIn(Dist.CLIENT)
public class SoulParaziteModel extends EntityModel<SoulParaziteEntity> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("morphsofpkg", "soul_parazite"), "main");

    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart tail;
    private final ModelPart leftFrontLeg;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftHindLeg;
    private final ModelPart rightHindLeg;

    public SoulParaziteModel(ModelPart root) {
        this.root = root;
        ModelPart body = root.m_171324_("body");
        this.head = body.m_171324_("head");
        this.tail = body.m_171324_("tail");
        this.leftFrontLeg = root.m_171324_("left_front_leg");
        this.rightFrontLeg = root.m_171324_("right_front_leg");
        this.leftHindLeg = root.m_171324_("left_hind_leg");
        this.rightHindLeg = root.m_171324_("right_hind_leg");
    }

    /** 64x64 texture (textures/entity/soul_parazite.png); model y 24 is the ground. */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Body: 8 wide, 4 tall, 10 long, its underside 2 pixels above the ground.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171488_(-4.0F, -2.0F, -5.0F, 8.0F, 4.0F, 10.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 20.0F, 0.0F));
        // Head hinged at the body's front edge.
        body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 16)
                .m_171488_(-3.0F, -2.0F, -5.0F, 6.0F, 4.0F, 5.0F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 0.0F, -5.0F));
        // Tail hinged at the body's back edge, tilted slightly down.
        body.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(24, 16)
                .m_171488_(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 6.0F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(0.0F, 0.0F, 5.0F, -0.2F, 0.0F, 0.0F));
        // Legs: thin struts splayed out to the sides, reaching the ground.
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(40, 0)
                .m_171488_(-0.5F, 0.0F, -0.5F, 1.0F, 5.0F, 1.0F, new CubeDeformation(0.0F));
        root.m_171599_("left_front_leg", leg, PartPose.m_171423_(3.5F, 20.0F, -3.0F, 0.0F, 0.0F, -0.6F));
        root.m_171599_("right_front_leg", leg, PartPose.m_171423_(-3.5F, 20.0F, -3.0F, 0.0F, 0.0F, 0.6F));
        root.m_171599_("left_hind_leg", leg, PartPose.m_171423_(3.5F, 20.0F, 3.0F, 0.0F, 0.0F, -0.6F));
        root.m_171599_("right_hind_leg", leg, PartPose.m_171423_(-3.5F, 20.0F, 3.0F, 0.0F, 0.0F, 0.6F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_6973_(SoulParaziteEntity entity, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // Reset every part each frame so a part never accumulates motion from a prior frame.
        this.root.m_171331_().forEach(ModelPart::m_233569_);
        boolean hunting = entity.isHunting();
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        // A hunting parasite rears its head about 17 degrees above the look pitch.
        head.f_104203_ = headPitch * ((float) Math.PI / 180F) - (hunting ? 0.3F : 0.0F);

        // Diagonal pairs move together, as a four-legged crawler walks.
        float swing = Mth.m_14089_(limbSwing * 1.3F) * 0.8F * limbSwingAmount;
        leftFrontLeg.f_104203_ = swing;
        rightHindLeg.f_104203_ = swing;
        rightFrontLeg.f_104203_ = -swing;
        leftHindLeg.f_104203_ = -swing;

        // The tail sways idly; hunting doubles its rate and amplitude.
        float rate = hunting ? 0.5F : 0.25F;
        float amp = hunting ? 0.5F : 0.25F;
        tail.f_104204_ = Mth.m_14031_(ageInTicks * rate) * amp;
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer vertex, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        root.m_104306_(poseStack, vertex, light, overlay, red, green, blue, alpha);
    }
}

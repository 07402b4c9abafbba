// Stand-in for net.minecraft.client.model.PlayerModel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }

    /** createMesh: a plain humanoid (arms 3 pixels wide when slim, else 4) */
    public static MeshDefinition m_170825_(boolean slim) {
        // Only the seven humanoid parts are built here, with no cube deformation; the game's
        // player mesh also adds sleeves, jacket, pants, ears and cloak.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        float arm = slim ? 3.0F : 4.0F;
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.f_171404_);
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171481_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F), PartPose.f_171404_);
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171481_(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F), PartPose.f_171404_);
        // Slim arms keep their pivot at y 2 in this stub, while the game's slim mesh lowers both
        // arm pivots to 2.5.
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171481_(1.0F - arm, -2.0F, -2.0F, arm, 12.0F, 4.0F),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171481_(-1.0F, -2.0F, -2.0F, arm, 12.0F, 4.0F),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171419_(-1.9F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171481_(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F),
                PartPose.m_171419_(1.9F, 12.0F, 0.0F));
        return mesh;
    }
}

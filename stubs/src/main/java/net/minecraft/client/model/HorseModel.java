// Stand-in for net.minecraft.client.model.HorseModel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Only named by the mod (instanceof and a mixin accessor for its front legs). */
public class HorseModel<T extends LivingEntity> extends AgeableListModel<T> {
    private final ModelPart root;
    /** rightFrontLeg */
    private ModelPart f_170635_;
    /** leftFrontLeg */
    private ModelPart f_170636_;

    public HorseModel(ModelPart root) {
        this.root = root;
    }

    @Override
    protected Iterable<ModelPart> m_5607_() {
        return List.of();
    }

    @Override
    protected Iterable<ModelPart> m_5608_() {
        return List.of(root);
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
    }
}

/*
 * Renders part entities as nothing: the render method is empty, so no geometry is ever drawn. The
 * texture getter returns a fixed location only to satisfy the renderer contract. The constructor
 * sets both inherited fields f_114477_ and f_114478_ to zero.
 */
package morph;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Dragon part hitboxlari render edilmez.
 */
public class MorphPartRenderer extends EntityRenderer<MorphPartEntity> {
    private static final ResourceLocation TEX =
            new ResourceLocation("morphsofpkg", "textures/entity/empty.png");

    public MorphPartRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0F;
        this.f_114478_ = 0F;
    }

    @Override
    public ResourceLocation m_5478_(MorphPartEntity entity) {
        return TEX;
    }

    @Override
    public void m_7392_(MorphPartEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        // Bilerek bos: part'lar gorunmez.
    }
}

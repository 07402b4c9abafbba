/*
 * Client-only renderer that draws SoulParaziteEntity with a SoulParaziteModel baked from that
 * model's LAYER, using one fixed texture for every instance and a shadow radius of 0.35.
 * onRegisterLayerDefinitions has to be hooked to the layer-definition event so that LAYER is
 * registered before the constructor bakes it.
 */
package morph.boss;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;

@OnlyIn(Dist.CLIENT)
public class SoulParaziteRenderer extends MobRenderer<SoulParaziteEntity, SoulParaziteModel> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("morphsofpkg", "textures/entity/soul_parazite.png");

    public SoulParaziteRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SoulParaziteModel(ctx.m_174023_(SoulParaziteModel.LAYER)), 0.35f);
    }

    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(SoulParaziteModel.LAYER, SoulParaziteModel::createBodyLayer);
    }

    @Override
    public ResourceLocation m_5478_(SoulParaziteEntity entity) {
        return TEXTURE;
    }
}

package morph;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityRenderersEvent;

/** Mod-bus listener: puts the soul belt layer on every player skin renderer (wide and slim). */
@OnlyIn(Dist.CLIENT)
public final class SoulBeltLayers {

    private SoulBeltLayers() {}

    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            // A skin renderer of another kind (added by some other mod) gets no belt.
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.m_115326_(new SoulBeltLayer(renderer));
            }
        }
    }
}

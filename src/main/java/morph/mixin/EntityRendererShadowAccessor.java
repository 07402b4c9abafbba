/*
 * Reads and replaces the shadowRadius field of any EntityRenderer cast to this interface, giving
 * other code direct control over the shadow size that renderer uses.
 */
package morph.mixin;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;

/** EntityRenderer.shadowRadius'u okur/yazar. */
@Mixin(EntityRenderer.class)
public interface EntityRendererShadowAccessor {

    @org.spongepowered.asm.mixin.gen.Accessor("shadowRadius")
    float morphsofpkg$shadowRadius();

    @org.spongepowered.asm.mixin.gen.Accessor("shadowRadius")
    void morphsofpkg$setShadowRadius(float radius);
}

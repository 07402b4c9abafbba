/*
 * For morph fake entities, replaces the texture that TFGiantRenderer's m_5478_ returns with the
 * result of m_108560_ on the client's f_91074_. Other entities keep their normal texture.
 */
package morph.mixin;

import morph.RenderHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "twilightforest.client.renderer.entity.TFGiantRenderer")
public abstract class TFGiantSkinMixin {
    @Inject(method = "m_5478_", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void morphsofpkg$viewerSkin(Entity entity, CallbackInfoReturnable<ResourceLocation> cir) {
        try {
            if (!RenderHandler.isMorphFakeEntity(entity)) return;
            Minecraft mc = Minecraft.m_91087_();
            // With no client instance or no f_91074_ yet, the original return value stands.
            if (mc == null || mc.f_91074_ == null) return;
            cir.setReturnValue(mc.f_91074_.m_108560_());
        } catch (Throwable ignored) {
        }
    }
}

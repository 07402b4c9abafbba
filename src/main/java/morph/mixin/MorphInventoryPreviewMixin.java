/*
 * Brackets each inventory entity render with MorphGuiPreview.begin and end, so code that runs
 * during that draw can tell it is inside the preview. Both hooks are static because the target
 * method is static.
 */
package morph.mixin;

import morph.MorphGuiPreview;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Envanter onizlemesi: {@code InventoryScreen.renderEntityInInventory} cizimini
 * {@link MorphGuiPreview#begin()} / {@link MorphGuiPreview#end()} ile isaretle.
 */
@Mixin(InventoryScreen.class)
public abstract class MorphInventoryPreviewMixin {

  /**
   * With require = 0, a parameter list that does not match the target signature silently drops
   * this hook. Keep it identical to the end hook so the two apply or drop together.
   */
  @Inject(method = "renderEntityInInventory", at = @At("HEAD"), require = 0)
  private static void morphsofpkg$guiPreviewBegin(GuiGraphics graphics, int x, int y, int scale,
      Quaternionf rotation, Quaternionf overrideCameraAngle, LivingEntity entity, CallbackInfo ci) {
    MorphGuiPreview.begin();
  }

  @Inject(method = "renderEntityInInventory", at = @At("RETURN"), require = 0)
  private static void morphsofpkg$guiPreviewEnd(GuiGraphics graphics, int x, int y, int scale,
      Quaternionf rotation, Quaternionf overrideCameraAngle, LivingEntity entity, CallbackInfo ci) {
    MorphGuiPreview.end();
  }
}

/*
 * Holds back block restoration for swappers that MorphTunnelHold reports as held. It does this by
 * turning a true canRestoreBlock result into false after the original method has decided. The one
 * hook is applied by name to the base swapper class and two nested classes.
 */
package morph.mixin;

import morph.MorphTunnelHold;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mowzie {@code EntityBlockSwapper} (ve Sculptor / Tunneling alt siniflari):
 * {@code canRestoreBlock} RETURN'da true donerse ve swapper morph tarafindan
 * tutuluyorsa false dondurerek blok geri yuklemesini ertele.
 */
@Pseudo
@Mixin(
    targets = {
        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper",
        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper$EntityBlockSwapperSculptor",
        "com.bobmowzie.mowziesmobs.server.entity.effects.EntityBlockSwapper$EntityBlockSwapperTunneling"
    },
    remap = false
)
public abstract class MowzieBlockSwapperHoldMixin {

  @Inject(method = "canRestoreBlock", at = @At("RETURN"), cancellable = true, require = 0)
  private void morphsofpkg$holdMorphTunnel(CallbackInfoReturnable<Boolean> cir) {
    // Runs on every call, before the result check, so MorphTunnelHold can record that the hook is
    // active even when nothing is held.
    MorphTunnelHold.markMixinApplied();
    // A false result is left as is; only a pending restore (true) can be held back.
    if (!cir.getReturnValueZ()) {
      return;
    }
    if (MorphTunnelHold.holdsForSwapper((Entity) (Object) this)) {
      cir.setReturnValue(false);
    }
  }
}

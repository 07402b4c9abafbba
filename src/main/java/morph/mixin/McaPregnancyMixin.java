package morph.mixin;

import morph.McaSupport;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MCA {@code Pregnancy.procreate(spouse)}: metodu es kimligi scope'u icinde
 * calistir ({@link McaSupport#pushIdentityScope}). MCA kodu degistirilmez;
 * yalniz HEAD-inject + RETURN-inject ile etrafi sarilir.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.entity.ai.Pregnancy",
    remap = false
)
public abstract class McaPregnancyMixin {

  /**
   * Cancelling at HEAD skips the whole procreate body, so no spouse scope is pushed for that call.
   */
  @Inject(method = "procreate", at = @At("HEAD"), require = 0, cancellable = true)
  private void morphsofpkg$procreateScope(Entity spouse, CallbackInfo ci) {
    // Cocuk limiti dolduysa procreate cagrisini iptal et; scope acilmaz.
    if (McaSupport.boundChildLimitReached(this)) {
      ci.cancel();
      return;
    }
    McaSupport.pushIdentityScope(spouse);
  }

  /**
   * The child is marked before the pop, so markBoundChild still runs inside the spouse identity
   * scope.
   */
  @Inject(method = "procreate", at = @At("RETURN"), require = 0)
  private void morphsofpkg$procreateScopeEnd(Entity spouse, CallbackInfo ci) {
    McaSupport.markBoundChild(this);
    McaSupport.popIdentityScope();
  }
}

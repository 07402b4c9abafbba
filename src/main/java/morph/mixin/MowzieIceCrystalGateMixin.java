/*
 * Short-circuits checkIceCrystal to true at its head whenever MorphFrostAbilityGate allows the
 * bypass for this ability instance. Otherwise the original check runs unchanged.
 */
package morph.mixin;

import morph.MorphFrostAbilityGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mowzie {@code IceBreathAbility.checkIceCrystal}: izin verildiginde buz kristali
 * kontrolunu atlayip true dondur.
 */
@Pseudo
@Mixin(
    targets = "com.bobmowzie.mowziesmobs.server.ability.abilities.player.IceBreathAbility",
    remap = false
)
public abstract class MowzieIceCrystalGateMixin {

  @Inject(method = "checkIceCrystal", at = @At("HEAD"), cancellable = true, require = 0)
  private void morphsofpkg$frostBreathCrystalGate(CallbackInfoReturnable<Boolean> cir) {
    // The ability object itself is passed in, so the gate decides per instance and not per class.
    if (MorphFrostAbilityGate.allowsCrystalBypass(this)) {
      cir.setReturnValue(Boolean.TRUE);
    }
  }
}

/*
 * Makes damageGauntlet return true at its head, without running its body, whenever
 * MowzieGauntletGate permits it for this ability instance. When the gate refuses, the original
 * method runs as written.
 */
package morph.mixin;

import morph.MowzieGauntletGate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mowzie {@code SpawnPillarAbility.damageGauntlet}:
 * {@link MowzieGauntletGate#bypassesGauntlet} izin verdiginde gauntlet
 * hasarini atlayip true dondur.
 */
@Pseudo
@Mixin(
    targets = "com.bobmowzie.mowziesmobs.server.ability.abilities.player.geomancy.SpawnPillarAbility",
    remap = false
)
public abstract class MowziePillarGauntletMixin {

  @Inject(method = "damageGauntlet", at = @At("HEAD"), cancellable = true, require = 0)
  private void morphsofpkg$sculptorGauntlet(CallbackInfoReturnable<Boolean> cir) {
    // Setting Boolean.TRUE cancels the call, so the original gauntlet damage step is skipped
    // entirely.
    if (MowzieGauntletGate.bypassesGauntlet(this)) {
      cir.setReturnValue(Boolean.TRUE);
    }
  }
}

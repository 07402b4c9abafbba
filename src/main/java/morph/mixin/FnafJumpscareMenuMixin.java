package morph.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * FNAF jumpscare guard: {@code JumpscareMenu.removed()} içindeki
 * {@code EmptuGUIOpenProcedure.execute(...)} çağrısı menüyü yeniden açıp
 * sonsuz döngüye girebildiği için bu çağrı yutulur; bastırılan açılışlar
 * sayılır ve ilki loglanır.
 *
 * require=0: mod yoksa veya hedef değişirse yama sessizce devre dışı kalır.
 */
@Pseudo
@Mixin(targets = "net.mcreator.fnafmod.world.inventory.JumpscareMenu", remap = false)
public abstract class FnafJumpscareMenuMixin {

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    @Redirect(method = "m_6877_", at = @At(value = "INVOKE",
            target = "Lnet/mcreator/fnafmod/procedures/EmptuGUIOpenProcedure;"
                    + "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V"),
            remap = false, require = 0)
    private void morphsofpkg$breakJumpscareReopen(net.minecraft.world.level.LevelAccessor world,
                                                  double x, double y, double z,
                                                  net.minecraft.world.entity.Entity entity) {
        morph.FnafJumpscareLoopGuard.noteSuppressedReopen();
        // Counting happens before the log gate, so later suppressions are still tallied though not
        // logged.
        if (morph.FnafJumpscareLoopGuard.claimFirstLog()) {
            LOGGER.info("[MorphFNAF] JumpscareMenu.removed() kendini yeniden aciyordu; dongu kirildi" +
                    " (sunucu StackOverflowError'u onlendi, adet: {})",
                    morph.FnafJumpscareLoopGuard.suppressedReopens());
        }
    }
}

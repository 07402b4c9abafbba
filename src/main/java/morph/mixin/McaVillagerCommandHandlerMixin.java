package morph.mixin;

import java.util.Locale;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA {@code VillagerCommandHandler.handle(ServerPlayer, String)} etrafini
 * kimlik scope'u ile sar.
 * <p>
 * HEAD'de: bagli koyluye {@code divorce*} komutu veya ayni cinsiyet ciftine
 * {@code procreate*} komutu gelirse metot {@code true} dondurerek bastirilir;
 * bu durumda scope acilmaz. Diger durumlarda scope acilir ve RETURN'da kapanir.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.entity.interaction.VillagerCommandHandler",
    remap = false
)
public abstract class McaVillagerCommandHandlerMixin {

  /**
   * Suppression returns true without running MCA's handler, so the command counts as handled. The
   * scope is pushed only on the non-suppressed path.
   */
  @Inject(method = "handle", at = @At("HEAD"), require = 0, cancellable = true)
  private void morphsofpkg$mcaCommandGuard(ServerPlayer player, String command,
                                       CallbackInfoReturnable<Boolean> cir) {
    if (command != null && !command.isEmpty()) {
      // Locale.ROOT keeps the prefix check locale-independent, matching the answer filter.
      String key = command.toLowerCase(Locale.ROOT);
      if (key.startsWith("divorce") || key.startsWith("procreate")) {
        // The villager is looked up only for the two guarded prefixes. Other commands go straight
        // to the scope push.
        Entity villager = McaSupport.commandHandlerVillager(this);
        if (villager != null) {
          if (key.startsWith("divorce") && McaSupport.isBound(villager)) {
            cir.setReturnValue(true);
            return;
          }
          if (key.startsWith("procreate") && McaSupport.sameGenderPair(player, villager)) {
            cir.setReturnValue(true);
            return;
          }
        }
      }
    }
    McaSupport.pushIdentityScope(player);
  }

  @Inject(method = "handle", at = @At("RETURN"), require = 0)
  private void morphsofpkg$mcaPopCommandScope(ServerPlayer player, String command,
                                          CallbackInfoReturnable<Boolean> cir) {
    McaSupport.popIdentityScope();
  }
}

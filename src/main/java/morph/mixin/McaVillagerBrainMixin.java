package morph.mixin;

import morph.McaSupport;
import morph.MowzieWalkState;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA {@code VillagerBrain} kancalari:
 *
 * <ul>
 *   <li>{@code getMemoriesForPlayer(Player)} - HEAD'de koylu + oyuncu icin
 *       hafiza scope'u ac, RETURN'da kapat.</li>
 *   <li>{@code rewardHearts(..., int)} - kalp miktarini
 *       {@link McaSupport#rewardHeartsFor} ile belirle.</li>
 *   <li>{@code isPanicking()} - sahte morph veya bagli koyluler icin false.</li>
 * </ul>
 * Kancalar {@code require = 0}; hedef metot bulunamazsa Mixin hata vermez.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.entity.ai.brain.VillagerBrain",
    remap = false
)
public abstract class McaVillagerBrainMixin {

  /**
   * The scope covers both the brain's villager and the player. It is closed by the same
   * popIdentityScope used for identity scopes.
   */
  @Inject(method = "getMemoriesForPlayer", at = @At("HEAD"), require = 0)
  private void morphsofpkg$mcaPushMemoriesScope(Player player, CallbackInfoReturnable<Object> cir) {
    McaSupport.pushMemoriesScope(McaSupport.brainEntity(this), player);
  }

  @Inject(method = "getMemoriesForPlayer", at = @At("RETURN"), require = 0)
  private void morphsofpkg$mcaPopMemoriesScope(Player player, CallbackInfoReturnable<Object> cir) {
    McaSupport.popIdentityScope();
  }

  /**
   * index counts local slots: slot 0 is this and slot 1 the preceding argument, so the int sits in
   * slot 2. A long or double argument before it would shift it.
   */
  @ModifyVariable(
      method = "rewardHearts",
      at = @At("HEAD"),
      argsOnly = true,
      index = 2,
      require = 0)
  private int morphsofpkg$boundRewardHearts(int hearts) {
    return McaSupport.rewardHeartsFor(McaSupport.brainEntity(this), hearts);
  }

  /**
   * This only ever forces false. Without a villager the hook returns and MCA decides.
   */
  @Inject(method = "isPanicking", at = @At("HEAD"), cancellable = true, require = 0)
  private void morphsofpkg$mcaPanicGuard(CallbackInfoReturnable<Boolean> cir) {
    Entity villager = McaSupport.brainEntity(this);
    if (villager == null) return;
    if (MowzieWalkState.isFakeMorph(villager) || McaSupport.isBound(villager)) {
      cir.setReturnValue(false);
    }
  }
}

/*
 * Runs both villager interaction methods, m_6071_ and m_7111_, inside the interacting player's
 * identity scope. After each method returns, its result goes first to McaSupport's menu-attempt
 * log and then to a conversation check. Only after both is the scope popped, so both still see it
 * open. The conversation check reports a started interaction only when the player's m_9236_ does
 * not have f_46443_ set, and only when the result is an InteractionResult whose m_19077_ is true.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA {@code VillagerEntityMCA} etkilesim metotlari ({@code m_6071_} ve
 * {@code m_7111_}): oyuncu bir MCA koyluyle etkilesime girdiginde metodu
 * oyuncunun kimlik scope'u icinde calistir. RETURN'da menu denemesini logla,
 * basarili sunucu etkilesimini sohbet baslangici olarak bildir ve scope'u kapat.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.entity.VillagerEntityMCA",
    remap = false
)
public abstract class McaVillagerInteractMixin {

  @Inject(method = "m_6071_", at = @At("HEAD"), require = 0)
  private void morphsofpkg$mcaPushInteractScope(Player player, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
    McaSupport.pushIdentityScope(player);
  }

  @Inject(method = "m_6071_", at = @At("RETURN"), require = 0)
  private void morphsofpkg$mcaPopInteractScope(Player player, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
    // The double cast through Object lets the mixin refer to itself as the target entity; a direct
    // cast from this class would not compile.
    McaSupport.logMcaMenuAttempt((Entity) (Object) this, player, "interact", cir.getReturnValue());
    morphsofpkg$noteConversation(player, cir.getReturnValue());
    McaSupport.popIdentityScope();
  }

  @Inject(method = "m_7111_", at = @At("HEAD"), require = 0)
  private void morphsofpkg$mcaPushInteractAtScope(Player player, Vec3 pos, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
    McaSupport.pushIdentityScope(player);
  }

  @Inject(method = "m_7111_", at = @At("RETURN"), require = 0)
  private void morphsofpkg$mcaPopInteractAtScope(Player player, Vec3 pos, InteractionHand hand, CallbackInfoReturnable<Object> cir) {
    // This is the same sequence as the m_6071_ hook, but tagged "interactAt" so the two entry
    // points can be told apart in the log.
    McaSupport.logMcaMenuAttempt((Entity) (Object) this, player, "interactAt", cir.getReturnValue());
    morphsofpkg$noteConversation(player, cir.getReturnValue());
    McaSupport.popIdentityScope();
  }

  /**
   * Sunucu tarafinda etkilesim sonucu islem tuketmisse bu koyluyle sohbetin
   * basladigini bildir.
   */
  private void morphsofpkg$noteConversation(Player player, Object result) {
    // A null player, or one whose m_9236_ has f_46443_ set, ends the check before anything is
    // reported.
    if (player == null || player.m_9236_().f_46443_) {
      return;
    }
    // A result that is not an InteractionResult, including null, is ignored.
    if (result instanceof InteractionResult r && r.m_19077_()) {
      McaSupport.interactionStarted((Entity) (Object) this, player);
    }
  }
}

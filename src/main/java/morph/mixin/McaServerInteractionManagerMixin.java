/*
 * Wraps five proposal and marriage handlers so each one runs inside an identity scope opened for
 * its sender, or for its only player argument. Every method gets a HEAD hook that pushes and a
 * RETURN hook that pops. None of them cancels, so pushes and pops stay one-for-one on normal
 * returns. The target player of the two-player methods is never scoped. With require = 0, a
 * handler missing from the target class is skipped rather than failing the load, and both of its
 * hooks drop together because they name the same method.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MCA {@code ServerInteractionManager} metotlarini oyuncunun kimlik scope'uyla sar.
 * <p>
 * Hedef metotlar:
 * <ul>
 *   <li>{@code sendProposal(ServerPlayer sender, ServerPlayer target)}</li>
 *   <li>{@code acceptProposal(ServerPlayer sender, ServerPlayer target)}</li>
 *   <li>{@code rejectProposal(ServerPlayer sender, ServerPlayer target)}</li>
 *   <li>{@code listProposals(ServerPlayer player)}</li>
 *   <li>{@code endMarriage(ServerPlayer player)}</li>
 * </ul>
 * Scope {@code sender/player} oyuncusu icin HEAD'de acilir, RETURN'da kapanir.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.server.ServerInteractionManager",
    remap = false
)
public abstract class McaServerInteractionManagerMixin {

  /**
   * The scope is keyed to sender, not target, so identity lookups inside sendProposal resolve as
   * the proposing player.
   */
  @Inject(method = "sendProposal", at = @At("HEAD"), require = 0)
  private void morphsofpkg$scopeSendProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
    McaSupport.pushIdentityScope(sender);
  }

  /**
   * A RETURN injection is placed before every return in the method, so each exit path of
   * sendProposal pops exactly once.
   */
  @Inject(method = "sendProposal", at = @At("RETURN"), require = 0)
  private void morphsofpkg$unscopeSendProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
    McaSupport.popIdentityScope();
  }

  /**
   * The pop hooks take no player. To change which player is scoped, edit only the HEAD hook.
   */
  @Inject(method = "acceptProposal", at = @At("HEAD"), require = 0)
  private void morphsofpkg$scopeAcceptProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
    McaSupport.pushIdentityScope(sender);
  }

  @Inject(method = "acceptProposal", at = @At("RETURN"), require = 0)
  private void morphsofpkg$unscopeAcceptProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
    McaSupport.popIdentityScope();
  }

  @Inject(method = "rejectProposal", at = @At("HEAD"), require = 0)
  private void morphsofpkg$scopeRejectProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
    McaSupport.pushIdentityScope(sender);
  }

  @Inject(method = "rejectProposal", at = @At("RETURN"), require = 0)
  private void morphsofpkg$unscopeRejectProposal(ServerPlayer sender, ServerPlayer target, CallbackInfo ci) {
    McaSupport.popIdentityScope();
  }

  /**
   * The single-player handlers scope their only argument.
   */
  @Inject(method = "listProposals", at = @At("HEAD"), require = 0)
  private void morphsofpkg$scopeListProposals(ServerPlayer player, CallbackInfo ci) {
    McaSupport.pushIdentityScope(player);
  }

  @Inject(method = "listProposals", at = @At("RETURN"), require = 0)
  private void morphsofpkg$unscopeListProposals(ServerPlayer player, CallbackInfo ci) {
    McaSupport.popIdentityScope();
  }

  @Inject(method = "endMarriage", at = @At("HEAD"), require = 0)
  private void morphsofpkg$scopeEndMarriage(ServerPlayer player, CallbackInfo ci) {
    McaSupport.pushIdentityScope(player);
  }

  @Inject(method = "endMarriage", at = @At("RETURN"), require = 0)
  private void morphsofpkg$unscopeEndMarriage(ServerPlayer player, CallbackInfo ci) {
    McaSupport.popIdentityScope();
  }
}

/*
 * Runs the gift handler inside the gifting player's identity scope, so McaSupport lookups made
 * during the gift resolve through that player. Neither hook cancels the call, so a normal return
 * reaches the pop that balances the head push.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MCA {@code BreedableRelationship.handleSpecialCaseGift(player, stack)} etrafinda
 * oyuncunun kimlik scope'unu ac ve kapat. MCA'nin hediye kodu degistirilmez.
 */
@Pseudo
@Mixin(
    targets = "forge.net.mca.entity.ai.BreedableRelationship",
    remap = false
)
public abstract class McaRelationshipGiftMixin {

  @Inject(method = "handleSpecialCaseGift", at = @At("HEAD"), require = 0)
  private void morphsofpkg$mcaPushRingScope(ServerPlayer player, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
    McaSupport.pushIdentityScope(player);
  }

  @Inject(method = "handleSpecialCaseGift", at = @At("RETURN"), require = 0)
  private void morphsofpkg$mcaPopRingScope(ServerPlayer player, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
    McaSupport.popIdentityScope();
  }
}

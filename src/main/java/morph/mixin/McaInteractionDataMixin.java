/*
 * Brackets receive of the interaction data request: at HEAD the conversation is touched and a
 * scope is pushed for the player, and at RETURN that scope is popped, so code reached from receive
 * runs under the player's identity scope.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Runs the interaction data request under the player's identity scope.
@Pseudo
@Mixin(targets = "forge.net.mca.network.c2s.GetInteractDataRequest")
public abstract class McaInteractionDataMixin {

    @Inject(method = "receive", at = @At("HEAD"), remap = false, require = 0)
    private void morphsofpkg$mcaPushInteractDataScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.conversationTouch(player, this);
        // Pushed after the touch, and matched by the single pop in the RETURN hook below.
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "receive", at = @At("RETURN"), remap = false, require = 0)
    private void morphsofpkg$mcaPopInteractDataScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }
}

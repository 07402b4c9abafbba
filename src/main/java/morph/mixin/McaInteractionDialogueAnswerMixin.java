/*
 * Wraps receive of the dialogue answer message in a push and pop pair. HEAD marks the conversation
 * as touched and pushes the player's scope, and RETURN pops it, so each answer leaves the scope
 * stack as it found it.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Runs a dialogue answer under the player's identity scope.
@Pseudo
@Mixin(targets = "forge.net.mca.network.c2s.InteractionDialogueMessage")
public abstract class McaInteractionDialogueAnswerMixin {

    @Inject(method = "receive", at = @At("HEAD"), remap = false, require = 0)
    private void morphsofpkg$mcaPushAnswerScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.conversationTouch(player, this);
        McaSupport.pushIdentityScope(player);
    }

    /**
     * Pops exactly one scope, the one pushed at HEAD for this same message.
     */
    @Inject(method = "receive", at = @At("RETURN"), remap = false, require = 0)
    private void morphsofpkg$mcaPopAnswerScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }
}

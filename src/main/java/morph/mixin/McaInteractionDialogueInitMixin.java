/*
 * Brackets receive of the dialogue init message in the same way as the other interaction messages:
 * touch the conversation and push the player's scope at HEAD, and pop that scope at RETURN.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Runs the dialogue init message under the player's identity scope.
@Pseudo
@Mixin(targets = "forge.net.mca.network.c2s.InteractionDialogueInitMessage")
public abstract class McaInteractionDialogueInitMixin {

    @Inject(method = "receive", at = @At("HEAD"), remap = false, require = 0)
    private void morphsofpkg$mcaPushDialogueScope(ServerPlayer player, CallbackInfo ci) {
        // The message object itself is passed along with the player, so McaSupport gets both for
        // this conversation.
        McaSupport.conversationTouch(player, this);
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "receive", at = @At("RETURN"), remap = false, require = 0)
    private void morphsofpkg$mcaPopDialogueScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }
}

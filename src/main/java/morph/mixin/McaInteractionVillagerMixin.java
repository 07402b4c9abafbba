/*
 * Pairs a push at the head of receive with a pop at its return, so everything the villager message
 * handler does runs under the player's identity scope. The conversation is touched first, before
 * the scope is pushed.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Establish the conversation identity scope for an in-dialogue message to the open villager.
@Pseudo
@Mixin(targets = "forge.net.mca.network.c2s.InteractionVillagerMessage")
public abstract class McaInteractionVillagerMixin {

    @Inject(method = "receive", at = @At("HEAD"), remap = false, require = 0)
    private void morphsofpkg$mcaPushVillagerMsgScope(ServerPlayer player, CallbackInfo ci) {
        // Touch comes before the push, so the conversation is marked before any scoped work
        // begins.
        McaSupport.conversationTouch(player, this);
        McaSupport.pushIdentityScope(player);
    }

    @Inject(method = "receive", at = @At("RETURN"), remap = false, require = 0)
    private void morphsofpkg$mcaPopVillagerMsgScope(ServerPlayer player, CallbackInfo ci) {
        McaSupport.popIdentityScope();
    }
}

/*
 * Hooks the close request's receive at HEAD without cancelling it, so McaSupport gets the player
 * and the request object before the stock handling runs; @Pseudo with require = 0 keeps loading
 * going when the target class is absent.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Releases the player's conversation when the interaction is closed.
@Pseudo
@Mixin(targets = "forge.net.mca.network.c2s.InteractionCloseRequest")
public abstract class McaInteractionCloseMixin {

    @Inject(method = "receive", at = @At("HEAD"), remap = false, require = 0)
    private void morphsofpkg$mcaReleaseConversation(ServerPlayer player, CallbackInfo ci) {
        McaSupport.conversationClose(player, this);
    }
}

/*
 * Cancels action-bar messages to a server player before they are shown, but only when
 * MorphWarnings reports muting for this server and judges the message suppressible. Chat messages
 * always pass.
 */
package morph.mixin;

import morph.MorphWarnings;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerWarningMuteMixin {
    @Inject(method = "displayClientMessage", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$muteActionBar(Component message, boolean actionBar, CallbackInfo ci) {
        try {
            if (!actionBar) return;
            if (!MorphWarnings.mutedForServer()) return;
            // Suppressibility is checked only for action-bar text while muting is on. Any
            // exception leaves the message displayed.
            if (!MorphWarnings.shouldSuppress(message)) return;
            ci.cancel();
        } catch (Throwable ignored) {
        }
    }
}

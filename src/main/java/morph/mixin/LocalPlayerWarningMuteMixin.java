package morph.mixin;

import morph.MorphWarnings;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Action bar suppressor for {@link MorphWarnings}. The body is wrapped in {@code try/catch} so a
 * failure in {@link MorphWarnings} never blocks the message.
 */
@Mixin(LocalPlayer.class)
public abstract class LocalPlayerWarningMuteMixin {

    // Cancels action bar messages that MorphWarnings wants muted; chat messages pass through.
    @Inject(method = "displayClientMessage", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$muteActionBar(Component message,
                                           boolean actionBar, CallbackInfo ci) {
        try {
            // actionBar is tested first, so chat messages never reach MorphWarnings. The catch
            // covers Errors too, so any failure leaves the message shown.
            if (actionBar && MorphWarnings.shouldSuppress(message)) {
                ci.cancel();
            }
        } catch (Throwable ignored) { /* never block the message */ }
    }
}

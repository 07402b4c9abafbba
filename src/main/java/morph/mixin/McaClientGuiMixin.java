/*
 * After the GUI request handler returns, reads the request's GUI value by reflection and logs its
 * text; @Pseudo with require = 0 lets the mod load when the target class is absent.
 */
package morph.mixin;

import morph.McaClientGuiLogger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Client-only GUI logger: after a GUI request is handled, log the request's GUI type read via reflection.
@Pseudo
@Mixin(targets = "forge.net.mca.network.ClientInteractionManagerImpl")
public abstract class McaClientGuiMixin {

    @Inject(method = "handleGuiRequest", at = @At("RETURN"), remap = false, require = 0)
    private void morphsofpkg$logGuiRequest(@Coerce Object request,
                                           CallbackInfo ci) {
        try {
            // getMethod finds only a public no-argument getGui; a missing method or a throwing
            // call falls to the catch and is dropped, and String.valueOf logs a null value as
            // "null".
            Object type = request.getClass().getMethod("getGui").invoke(request);
            McaClientGuiLogger.log(String.valueOf(type));
        } catch (Throwable ignored) {}
    }
}

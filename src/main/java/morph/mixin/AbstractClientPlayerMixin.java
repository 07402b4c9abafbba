package morph.mixin;

import morph.MorphCapabilityProvider;
import morph.PlayerMorphData;
import morph.RenderHandler;

import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Overrides {@link AbstractClientPlayer#getModelName()}: a fake model name from
 * {@link RenderHandler#getFakePlayerModelName} wins; otherwise, while the player
 * holds a player morph, the morph's skin model picks "slim" or "default".
 */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    /**
     * Injected at HEAD and cancellable, so setting a return value skips vanilla getModelName. If
     * nothing is set, vanilla runs unchanged.
     */
    @Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$getModelName(CallbackInfoReturnable<String> cir) {
        AbstractClientPlayer self = (AbstractClientPlayer)(Object) this;

        // First honor the fake model name registered for this player's UUID.
        String fakeModel = RenderHandler.getFakePlayerModelName(self.m_20148_());
        // A non-null fake name returns at once, and the morph capability is never read for that
        // player.
        if (fakeModel != null) {
            cir.setReturnValue(fakeModel);
            return;
        }

        // Fallback: the current player morph's skin model decides.
        self.getCapability(MorphCapabilityProvider.MORPH_CAP)
            .ifPresent(morphCap -> {
                PlayerMorphData pm = morphCap.getCurrentPlayerMorph();
                // With no capability or no player morph, nothing is set and the vanilla model name
                // is kept.
                if (pm != null) {
                    String sm = pm.getSkinModel();
                    // The match ignores case. Any other skin model value, including null, gives
                    // "default".
                    if ("slim".equalsIgnoreCase(sm)) {
                        cir.setReturnValue("slim");
                    } else {
                        cir.setReturnValue("default");
                    }
                }
            });
    }
}

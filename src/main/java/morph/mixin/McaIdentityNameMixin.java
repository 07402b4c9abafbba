/*
 * Each of the three getters asks McaSupport for a scoped name at HEAD and returns it in place of
 * the vanilla result. A null answer lets the vanilla method run as usual, so a player outside any
 * scope keeps its own names.
 */
package morph.mixin;

import morph.McaSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// While an identity scope is active for this player, its name, display name and scoreboard name
// are replaced with the scoped identity name from McaSupport.
@Mixin(Player.class)
public abstract class McaIdentityNameMixin {

    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$mcaIdentityName(CallbackInfoReturnable<Component> cir) {
        // The cast through Object is needed because this mixin class is merged into Player and
        // only becomes a Player at run time.
        String name = McaSupport.scopedIdentityName((Player) (Object) this);
        if (name != null) cir.setReturnValue(Component.m_237113_(name));
    }

    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$mcaIdentityDisplayName(CallbackInfoReturnable<Component> cir) {
        String name = McaSupport.scopedIdentityName((Player) (Object) this);
        if (name != null) cir.setReturnValue(Component.m_237113_(name));
    }

    @Inject(method = "getScoreboardName", at = @At("HEAD"), cancellable = true)
    private void morphsofpkg$mcaIdentityScoreboardName(CallbackInfoReturnable<String> cir) {
        // The scoreboard name is a plain String, so the scoped name is returned as is, with no
        // Component wrapper.
        String name = McaSupport.scopedIdentityName((Player) (Object) this);
        if (name != null) cir.setReturnValue(name);
    }
}

package morph.mixin;

import morph.McaSupport;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Identity save-data redirect: when McaSupport supplies save data for the player's identity,
// PlayerSaveData.get(player) returns that instead of the player's own record.
@Pseudo
@Mixin(targets = "forge.net.mca.server.world.data.PlayerSaveData")
public abstract class McaPlayerSaveDataGetMixin {

    /**
     * The target is static, so the handler is static and has no this to pass.
     */
    @Inject(method = "get(Lnet/minecraft/server/level/ServerPlayer;)Lforge/net/mca/server/world/data/PlayerSaveData;",
            at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void morphsofpkg$identitySaveData(ServerPlayer player, CallbackInfoReturnable<Object> cir) {
        try {
            // A null result, or any Throwable, leaves the stock lookup to return the player's own
            // record.
            Object data = McaSupport.identitySaveData(player);
            if (data != null) cir.setReturnValue(data);
        } catch (Throwable ignored) { /* vanilla record */ }
    }
}

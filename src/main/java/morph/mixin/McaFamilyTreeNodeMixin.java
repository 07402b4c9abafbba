package morph.mixin;

import java.util.UUID;

import morph.McaSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lifts the relative checks of a family tree node where McaSupport says so: the other node then
// does not count as a relative.
@Pseudo
@Mixin(targets = "forge.net.mca.server.world.data.FamilyTreeNode")
public abstract class McaFamilyTreeNodeMixin {

    @Inject(method = "isRelative", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphsofpkg$mcaLiftRelative(UUID other, CallbackInfoReturnable<Boolean> cir) {
        // Only forces false. When no lift applies, the stock check decides, so this never creates
        // a relative.
        if (McaSupport.liftRelativeBlock(other)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Uses the same predicate as isRelative, so both checks are lifted together for the same node.
     */
    @Inject(method = "isBloodRelative", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void morphsofpkg$mcaLiftBloodRelative(UUID other, CallbackInfoReturnable<Boolean> cir) {
        if (McaSupport.liftRelativeBlock(other)) {
            cir.setReturnValue(false);
        }
    }
}

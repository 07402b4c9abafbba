/*
 * Rewrites the hearts argument at the head of setHearts: index = 1 selects the first parameter
 * after 'this', and the value McaSupport returns for this Memories object is the value setHearts
 * receives.
 */
package morph.mixin;

import morph.McaSupport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

// Lets McaSupport adjust the hearts value passed to Memories.setHearts for bound mates.
@Pseudo
@Mixin(targets = "forge.net.mca.entity.ai.Memories")
public abstract class McaMemoriesMixin {

    @ModifyVariable(method = "setHearts", at = @At("HEAD"), argsOnly = true, index = 1, remap = false, require = 0)
    private int morphsofpkg$boundHeartFloor(int hearts) {
        return McaSupport.boundHeartsFor(this, hearts);
    }
}

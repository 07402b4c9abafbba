package morph.mixin;

import morph.McaSupport;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Runs the relationship tick under the villager's identity scope. The villager is read off 'this'
// through McaSupport.
@Pseudo
@Mixin(targets = "forge.net.mca.entity.ai.BreedableRelationship")
public abstract class McaBreedableTickMixin {

    // Every 20 ticks: enforce a released divorce and make sure a bound marriage exists. Then push
    // the identity scope for this villager.
    @Inject(method = "tick", at = @At("HEAD"), remap = false, require = 0)
    private void morphsofpkg$mcaCarryTickScope(int age, CallbackInfo ci) {
        // The owner may be null. A null owner skips the periodic checks, but the push below still
        // runs with it.
        Entity villager = McaSupport.relationshipOwner(this);
        try {
            // With age rising by one per tick, this runs at ages 0, 20, 40 and so on.
            if (villager != null && age % 20 == 0) {
                McaSupport.enforceReleasedDivorce(villager);
                McaSupport.ensureBoundMarriageForVillager(villager);
            }
        } catch (Throwable ignored) { /* never block the tick */ }
        // The push sits outside the try, so it happens even if the checks throw. It is paired with
        // the pop at RETURN.
        McaSupport.pushIdentityScopeForVillager(villager);
    }

    // Finish any bound procreation and warn if it is stuck; always pop the scope on RETURN.
    @Inject(method = "tick", at = @At("RETURN"), remap = false, require = 0)
    private void morphsofpkg$mcaCarryTickScopeEnd(int age, CallbackInfo ci) {
        // The finally keeps push and pop balanced even if finishing or warning throws. Those
        // exceptions still propagate after the pop.
        try {
            // The owner is read again because the HEAD and RETURN handlers share no locals.
            Entity villager = McaSupport.relationshipOwner(this);
            McaSupport.finishBoundProcreate(villager);
            McaSupport.warnIfProcreateStuck(villager);
        } finally {
            McaSupport.popIdentityScope();
        }
    }
}

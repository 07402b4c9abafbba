/*
 * Lets McaSupport substitute a different UUID in any entity's getUUID() call; a null answer keeps
 * the real one.
 */
package morph.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Entity.getUUID(): {@link morph.McaSupport#scopedEntityUuid} bir kimlik
 * döndürürse gerçek UUID yerine o kullanılır.
 */
@Mixin(Entity.class)
public abstract class EntityUuidIdentityMixin {

    @org.spongepowered.asm.mixin.injection.Inject(
            method = "getUUID",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true)
    private void morphsofpkg$mcaScopedUuid(
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<java.util.UUID> cir) {
        // Applies at HEAD for every entity, so UUID-keyed lookups such as the step cooldown maps
        // see the substituted id.
        java.util.UUID identity = morph.McaSupport.scopedEntityUuid((Entity) (Object) this);
        if (identity != null) {
            cir.setReturnValue(identity);
        }
    }
}

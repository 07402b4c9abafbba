/*
 * Gives read and write access to Entity's eyeHeight field, so other code can get or replace the
 * stored eye height of any entity cast to this interface.
 */
package morph.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/** Entity.eyeHeight alanını okur/yazar. */
@Mixin(Entity.class)
public interface EntityEyeHeightAccessor {

    @org.spongepowered.asm.mixin.gen.Accessor("eyeHeight")
    void morphsofpkg$setEyeHeight(float height);

    @org.spongepowered.asm.mixin.gen.Accessor("eyeHeight")
    float morphsofpkg$getEyeHeight();
}

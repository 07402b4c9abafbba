/*
 * Mixin accessor that generates setters for the speedOld, speed and position fields of
 * WalkAnimationState. Callers cast a WalkAnimationState to this interface to overwrite those
 * fields directly.
 */
package morph.mixin;

import net.minecraft.world.entity.WalkAnimationState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(WalkAnimationState.class)
public interface WalkAnimationAccessor {
    @Accessor("speedOld")
    void morphsofpkg$setSpeedOld(float value);

    @Accessor("speed")
    void morphsofpkg$setSpeed(float value);

    @Accessor("position")
    void morphsofpkg$setPosition(float value);
}

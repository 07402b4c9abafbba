/*
 * Exposes Camera's setPosition and setRotation through invokers, so mixins can move and turn a
 * camera by casting it to this interface.
 */
package morph.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Camera.class)
public interface CameraPositionAccessor {
    @org.spongepowered.asm.mixin.gen.Invoker("setPosition")
    void morphsofpkg$setPosition(double x, double y, double z);
    
    @org.spongepowered.asm.mixin.gen.Invoker("setRotation")
    void morphsofpkg$setRotation(float yaw, float pitch);
}

/*
 * Lets the boss cinematic take over the camera after vanilla has finished placing it each frame.
 * The camera is passed to BossCinematic twice, as itself and cast to CameraPositionAccessor, so
 * the cinematic can call setPosition and setRotation through the invokers.
 */
package morph.mixin;

import morph.boss.BossCinematic;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Boss cinematic kamerası: {@code Camera.setup()} sonunda
 * {@link BossCinematic#applyCamera} çağrılır.
 */
@Mixin(Camera.class)
public abstract class BossCinematicCameraMixin {

    /**
     * TAIL runs after the whole setup body, including the eye-point hook placed just after
     * setPosition, so whatever applyCamera sets is the final pose for the frame.
     */
    @Inject(method = "setup", at = @At("TAIL"), require = 1)
    private void morphsofpkg$bossCinematicCamera(BlockGetter level, Entity entity, boolean detached,
                                               boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        BossCinematic.applyCamera((Camera) (Object) this, (CameraPositionAccessor) this, partialTick);
    }
}

package morph.mixin;

import morph.MorphCameraDistance;
import morph.MorphEyePoint;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales the third-person camera distance for the current morph and moves
 * the camera to the morph's eye point.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {

    // require = 1: if the 4.0 distance constant is missing, mixin fails
    // loudly at startup instead of silently losing the scaling.
    @ModifyConstant(method = "setup", constant = @Constant(doubleValue = 4.0), require = 1)
    private double morphsofpkg$thirdPersonDistance(double original) {
        // This multiplies every 4.0 double constant in setup. A scale of 1.0 keeps vanilla, and a
        // scale of 0.5 gives a 2.0-block third-person distance.
        return original * MorphCameraDistance.scale();
    }

    // Runs right after setPosition, so the shifted eye point replaces the
    // position just set. require=1 turns a signature drift into a loud
    // mixin error instead of a silently-dead "eye on head" mode.
    @Inject(method = "setup", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;setPosition(DDD)V",
            shift = At.Shift.AFTER), require = 1)
    private void morphsofpkg$eyePointOnHead(BlockGetter level, Entity entity,
                                            boolean detached, boolean thirdPersonReverse,
                                            float partialTicks, CallbackInfo ci) {
        // !detached: first-person view.
        Vec3 shifted = MorphEyePoint.shift(entity, partialTicks,
                ((Camera) (Object) this).m_90583_(), !detached);
        // A null shift keeps the position vanilla just set. The accessor is needed because
        // setPosition cannot be called directly from this mixin class.
        if (shifted != null) {
            ((CameraPositionAccessor) this).morphsofpkg$setPosition(
                    shifted.f_82479_, shifted.f_82480_, shifted.f_82481_);
        }
    }
}

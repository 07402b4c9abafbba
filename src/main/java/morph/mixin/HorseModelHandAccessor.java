/*
 * Exposes HorseModel's right and left front-leg parts, so other code can get those ModelParts of a
 * horse model and read or change their pose.
 */
package morph.mixin;

import net.minecraft.client.model.HorseModel;

import org.spongepowered.asm.mixin.Mixin;

/** HorseModel ön bacak parçalarına erişim. */
@Mixin(HorseModel.class)
public interface HorseModelHandAccessor {
    @org.spongepowered.asm.mixin.gen.Accessor("rightFrontLeg")
    net.minecraft.client.model.geom.ModelPart morphsofpkg$horseRightFrontLeg();
    @org.spongepowered.asm.mixin.gen.Accessor("leftFrontLeg")
    net.minecraft.client.model.geom.ModelPart morphsofpkg$horseLeftFrontLeg();
}

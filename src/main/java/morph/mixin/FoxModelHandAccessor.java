/*
 * Exposes FoxModel's right and left front-leg parts, so other code can get those ModelParts of a
 * fox model and read or change their pose.
 */
package morph.mixin;

import net.minecraft.client.model.FoxModel;

import org.spongepowered.asm.mixin.Mixin;

/** FoxModel ön bacak parçalarına erişim. */
@Mixin(FoxModel.class)
public interface FoxModelHandAccessor {
    @org.spongepowered.asm.mixin.gen.Accessor("rightFrontLeg")
    net.minecraft.client.model.geom.ModelPart morphsofpkg$foxRightFrontLeg();
    @org.spongepowered.asm.mixin.gen.Accessor("leftFrontLeg")
    net.minecraft.client.model.geom.ModelPart morphsofpkg$foxLeftFrontLeg();
}

package morph.mixin;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * {@link ModelPart} icindeki ozel alanlara erisim.
 * <ul>
 *   <li>{@code cubes} - parcanin kup listesi.</li>
 *   <li>{@code children} - ada gore alt parcalar.</li>
 * </ul>
 */
@Mixin(ModelPart.class)
public interface ModelPartCubesAccessor {

  @Accessor("cubes")
  List<ModelPart.Cube> morphsofpkg$cubes();

  @Accessor("children")
  Map<String, ModelPart> morphsofpkg$children();
}

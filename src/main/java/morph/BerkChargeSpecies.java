package morph;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Dragons of Berk species whose breath is a hold-to-charge shot, looked up from a morph type.
 * The rule itself is {@link DragonMorphPolicy#chargeSpeciesOf(String, String)}.
 */
public final class BerkChargeSpecies {

    private BerkChargeSpecies() {
    }

    /** The charge species path of the type, or null for null, unregistered or non-charge types. */
    public static String of(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return null;
        return DragonMorphPolicy.chargeSpeciesOf(key.m_135827_(), key.m_135815_());
    }
}

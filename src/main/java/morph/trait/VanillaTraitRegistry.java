package morph.trait;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Registers the traits of vanilla mobs at common setup. Fire immunity and cobweb walking are not
 * listed here: MorphTraitHandler derives them from the entity type (its fire-immune flag, the
 * spider family) together with the fireImmuneExtra / fireImmuneNever lists, and a registered
 * FireImmunityTrait would not be taken away by fireImmuneNever.
 */
public final class VanillaTraitRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Mobs that breathe under water. */
    private static final String[] WATER_BREATHERS = {
            "cod", "salmon", "pufferfish", "tropical_fish", "squid", "glow_squid", "guardian",
            "elder_guardian", "axolotl", "tadpole", "frog", "turtle", "drowned"
    };

    /** Undead mobs: they do not breathe, so they cannot drown. */
    private static final String[] DROWN_IMMUNE = {
            "zombie", "husk", "zombie_villager", "zombified_piglin", "skeleton", "stray",
            "wither_skeleton", "wither", "skeleton_horse", "zombie_horse", "phantom", "zoglin"
    };

    /** Mobs that see in the dark. */
    private static final String[] NIGHT_SEERS = {
            "bat", "cat", "ocelot", "fox", "spider", "cave_spider", "phantom"
    };

    private VanillaTraitRegistry() {}

    public static void register() {
        int count = 0;
        for (String path : allPaths()) {
            EntityType<?> type = vanilla(path);
            if (type == null) continue;
            List<MorphTrait> traits = new ArrayList<>();
            add(traits, path, WATER_BREATHERS, WaterBreatherTrait::new);
            add(traits, path, DROWN_IMMUNE, DrownImmunityTrait::new);
            add(traits, path, NIGHT_SEERS, NightVisionTrait::new);
            if (path.equals("warden")) traits.add(new WardenSniffingTrait());
            // One call per type: registerTraits replaces an earlier list for the same type.
            MorphTraitHandler.registerTraits(type, traits);
            count++;
        }
        MorphTraitHandler.invalidateCombinedCache();
        LOGGER.info("[MorphTrait] registered traits for {} vanilla mobs", count);
    }

    /** Every listed path once, in list order. */
    private static List<String> allPaths() {
        List<String> out = new ArrayList<>();
        for (String[] group : new String[][] {WATER_BREATHERS, DROWN_IMMUNE, NIGHT_SEERS, {"warden"}}) {
            for (String p : group) if (!out.contains(p)) out.add(p);
        }
        return out;
    }

    private static void add(List<MorphTrait> traits, String path, String[] group, Supplier<MorphTrait> trait) {
        for (String p : group) {
            if (p.equals(path)) {
                traits.add(trait.get());
                return;
            }
        }
    }

    /** The registered vanilla type, or null when the registry does not hold the id. */
    private static EntityType<?> vanilla(String path) {
        ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("minecraft", path);
        return ForgeRegistries.ENTITY_TYPES.containsKey(rl) ? ForgeRegistries.ENTITY_TYPES.getValue(rl) : null;
    }
}

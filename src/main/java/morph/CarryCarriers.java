package morph;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Catalogue of the morphs that can grab and carry other mobs, keyed by entity id. The style picks
 * the carry motion and sounds (EAGLE carriers flap and cry), the grip picks what holds the prey.
 * Dragons of Berk and Book of Dragons dragons carry in the mouth like the listed dragons.
 */
public final class CarryCarriers {

    private CarryCarriers() {
    }

    /** How the carrier moves with its prey. */
    public enum Style {
        CLAW, EAGLE, DRAGON
    }

    /** What holds the prey. */
    public enum Grip {
        CLAW, TALON, MOUTH, HAND
    }

    private record Carrier(Style style, Grip grip) {
    }

    private static final Carrier DRAGON_MOUTH = new Carrier(Style.DRAGON, Grip.MOUTH);

    /** "namespace:path" -> carrier. */
    private static final Map<String, Carrier> CARRIERS = Map.ofEntries(
            Map.entry("minecraft:ender_dragon", DRAGON_MOUTH),
            Map.entry("iceandfire:fire_dragon", DRAGON_MOUTH),
            Map.entry("iceandfire:ice_dragon", DRAGON_MOUTH),
            Map.entry("iceandfire:lightning_dragon", DRAGON_MOUTH),
            Map.entry("iceandfire:amphithere", new Carrier(Style.EAGLE, Grip.TALON)),
            Map.entry("iceandfire:hippogryph", new Carrier(Style.EAGLE, Grip.TALON)),
            Map.entry("iceandfire:stymphalian_bird", new Carrier(Style.EAGLE, Grip.TALON)),
            Map.entry("alexsmobs:bald_eagle", new Carrier(Style.EAGLE, Grip.TALON)),
            Map.entry("iceandfire:cyclops", new Carrier(Style.CLAW, Grip.HAND)),
            Map.entry("alexsmobs:crocodile", new Carrier(Style.CLAW, Grip.MOUTH)),
            Map.entry("alexsmobs:grizzly_bear", new Carrier(Style.CLAW, Grip.CLAW)));

    private static Carrier carrierOf(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        if (key == null) return null;
        Carrier listed = CARRIERS.get(key.toString());
        if (listed != null) return listed;
        // Every Berk and Book dragon carries in its mouth.
        if (DragonMorphPolicy.kindOf(key.m_135827_()) != DragonMorphPolicy.Kind.NONE) return DRAGON_MOUTH;
        return null;
    }

    /** True for morphs in the catalogue; null and unlisted types are false. */
    public static boolean canGrab(EntityType<?> type) {
        return carrierOf(type) != null;
    }

    /** The carrier's style; CLAW for types that are not carriers. */
    public static Style style(EntityType<?> type) {
        Carrier c = carrierOf(type);
        return c == null ? Style.CLAW : c.style();
    }

    /** The carrier's grip; CLAW for types that are not carriers. */
    public static Grip grip(EntityType<?> type) {
        Carrier c = carrierOf(type);
        return c == null ? Grip.CLAW : c.grip();
    }
}

package morph.trait;

import java.util.Locale;

/**
 * Trait ids to trait instances, for trait ids named in the config (innateTraits). The ids are the
 * values the traits return from getType.
 */
public final class MorphTraitRegistry {

    private MorphTraitRegistry() {}

    /**
     * A new trait for {@code traitId} (case and surrounding blanks ignored), or null when the id is
     * unknown. Each call returns a fresh instance, since some traits keep per-instance timers.
     */
    public static MorphTrait create(String traitId) {
        if (traitId == null) return null;
        return switch (traitId.trim().toLowerCase(Locale.ROOT)) {
            case "fire_immunity" -> new FireImmunityTrait();
            case "drown_immunity" -> new DrownImmunityTrait();
            case "water_breather" -> new WaterBreatherTrait();
            case "night_vision" -> new NightVisionTrait();
            case "warden_sniffing" -> new WardenSniffingTrait();
            case "web_walker" -> new WebWalkerTrait();
            default -> null;
        };
    }
}

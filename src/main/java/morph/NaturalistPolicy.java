package morph;

/**
 * Pure data/policy for the Naturalist signature abilities: namespace check, species to signature
 * and cooldown in seconds. No Minecraft imports here; the effects live in
 * {@link NaturalistAbilityHelper}.
 */
public final class NaturalistPolicy {

    private NaturalistPolicy() {}

    /** Namespace of Naturalist. */
    public static final String NAMESPACE = "naturalist";

    /** Signature effect, shared by one or more species. */
    public enum Signature {
        /** No signature: the caller runs the shared fallback chain. */
        NONE,
        MAUL,        // bear — heavy swipe
        ROAR,        // lion — frightens mobs nearby
        DEATH_ROLL,  // alligator — close area bite
        CHARGE,      // elephant, rhino, hippo, moose, boar — charge with knockback
        KICK,        // giraffe — strong kick
        VENOM,       // snake, coral_snake, rattlesnake — poisonous bite
        SCAVENGE     // vulture — dive on a weakened target
    }

    /** Null-safe exact namespace match. */
    public static boolean isNaturalist(String namespace) {
        return NAMESPACE.equals(namespace);
    }

    /** Signature of a Naturalist path; NONE for null or an unknown path. */
    public static Signature signature(String path) {
        if (path == null) return Signature.NONE;
        return switch (path) {
            case "bear" -> Signature.MAUL;
            case "lion" -> Signature.ROAR;
            case "alligator" -> Signature.DEATH_ROLL;
            case "elephant", "rhino", "hippo", "moose", "boar" -> Signature.CHARGE;
            case "giraffe" -> Signature.KICK;
            case "snake", "coral_snake", "rattlesnake" -> Signature.VENOM;
            case "vulture" -> Signature.SCAVENGE;
            default -> Signature.NONE;
        };
    }

    /** Cooldown in seconds; 0 for NONE. */
    public static int cooldownSeconds(Signature sig) {
        return switch (sig) {
            case NONE -> 0;
            case MAUL -> 8;
            case ROAR -> 15;
            case DEATH_ROLL -> 10;
            case CHARGE -> 8;
            case KICK -> 6;
            case VENOM -> 6;
            case SCAVENGE -> 8;
        };
    }
}

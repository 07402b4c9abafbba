package morph;

/**
 * Pure data/policy for the Aquamirae signature abilities: namespace check, species to signature
 * and cooldown in seconds. No Minecraft imports here; the effects live in
 * {@link AquamiraeAbilityHelper}.
 */
public final class AquamiraePolicy {

    private AquamiraePolicy() {}

    /** Namespace of Aquamirae. */
    public static final String NAMESPACE = "aquamirae";

    /** Signature effect of an Aquamirae mob. */
    public enum Signature {
        /** No signature: the caller runs the shared fallback chain. */
        NONE,
        STING,     // abyssal_scyphoid — stinging tentacles around it
        LURE,      // anglerfish — glowing lure pulls prey
        CANNON,    // captain_cornelia — broadside blast ahead
        SHOCK,     // eel — shock in water
        GLOW,      // golden_moth — lights up mobs nearby
        DEVOUR,    // maw — pulls in and bites
        BROOD,     // maze_mother — calls her brood
        SPINES,    // spinefish — spines around it
        HAUNT      // tortured_soul — frightens and weakens
    }

    /** Null-safe exact namespace match. */
    public static boolean isAquamirae(String namespace) {
        return NAMESPACE.equals(namespace);
    }

    /** Signature of an Aquamirae path; NONE for null or an unknown path. */
    public static Signature signature(String path) {
        if (path == null) return Signature.NONE;
        return switch (path) {
            case "abyssal_scyphoid" -> Signature.STING;
            case "anglerfish" -> Signature.LURE;
            case "captain_cornelia" -> Signature.CANNON;
            case "eel" -> Signature.SHOCK;
            case "golden_moth" -> Signature.GLOW;
            case "maw" -> Signature.DEVOUR;
            case "maze_mother" -> Signature.BROOD;
            case "spinefish" -> Signature.SPINES;
            case "tortured_soul" -> Signature.HAUNT;
            default -> Signature.NONE;
        };
    }

    /** Cooldown in seconds; 0 for NONE. */
    public static int cooldownSeconds(Signature sig) {
        return switch (sig) {
            case NONE -> 0;
            case STING -> 6;
            case LURE -> 10;
            case CANNON -> 12;
            case SHOCK -> 8;
            case GLOW -> 15;
            case DEVOUR -> 10;
            case BROOD -> 20;
            case SPINES -> 6;
            case HAUNT -> 12;
        };
    }
}

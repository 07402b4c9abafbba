package morph;

/**
 * Pure data/policy for the Deeper Darker signature abilities: namespace check, species to
 * signature, cooldown in seconds, the message of the slime split and the mob it splits into. No
 * Minecraft imports here; the effects live in {@link DeeperDarkerAbilityHelper}.
 */
public final class DeeperDarkerPolicy {

    private DeeperDarkerPolicy() {}

    /** Namespace of Deeper Darker. */
    public static final String NAMESPACE = "deeperdarker";

    /** Signature effect of a Deeper Darker mob. */
    public enum Signature {
        /** No signature: the caller runs the shared fallback chain. */
        NONE,
        SLIME_SPLIT,   // sludge — splits into small sludges, like a slime
        STALK,         // stalker — vanishes from sight
        SHATTER,       // shattered — sonic burst around it
        SHRIEK,        // shriek_worm — darkness on everything near
        LEECH,         // sculk_leech — drains the target
        LURE,          // angler_fish — glowing lure pulls prey
        SNAP           // sculk_snapper — heavy bite
    }

    /** Null-safe exact namespace match. */
    public static boolean isDeeper(String namespace) {
        return NAMESPACE.equals(namespace);
    }

    /** Signature of a Deeper Darker path; NONE for null or an unknown path. */
    public static Signature signature(String path) {
        if (path == null) return Signature.NONE;
        return switch (path) {
            case "sludge" -> Signature.SLIME_SPLIT;
            case "stalker" -> Signature.STALK;
            case "shattered" -> Signature.SHATTER;
            case "shriek_worm" -> Signature.SHRIEK;
            case "sculk_leech" -> Signature.LEECH;
            case "angler_fish" -> Signature.LURE;
            case "sculk_snapper" -> Signature.SNAP;
            default -> Signature.NONE;
        };
    }

    /** Cooldown in seconds; 0 for NONE. */
    public static int cooldownSeconds(Signature sig) {
        return switch (sig) {
            case NONE -> 0;
            case SLIME_SPLIT -> 10;
            case STALK -> 20;
            case SHATTER -> 12;
            case SHRIEK -> 15;
            case LEECH -> 6;
            case LURE -> 10;
            case SNAP -> 5;
        };
    }

    /** Action-bar message key of a signature: {@code morph.ability.deeperdarker.<name>}. */
    public static String messageKey(Signature sig) {
        return "morph.ability.deeperdarker." + sig.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The mob a slime split spawns: the morph's own type, so a sludge splits into sludges. Empty
     * (the vanilla slime) for a missing namespace or path.
     */
    public static String splitEntityId(String namespace, String path) {
        if (namespace == null || namespace.isEmpty() || path == null || path.isEmpty()) return "";
        return namespace + ":" + path;
    }
}

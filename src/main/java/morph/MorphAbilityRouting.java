package morph;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Pure routing rules for the ability key: which morphs have an active ability, which cooldown keys
 * belong to a morph, how many HUD rows it shows, and the numbers behind dragon breath streams and
 * grab-and-carry. Decides from namespace/path strings, flags and sizes only.
 */
public final class MorphAbilityRouting {

    private MorphAbilityRouting() {
    }

    private static final String COBBLEMON_NS = "cobblemon";
    private static final String POKEMON_PATH = "pokemon";
    private static final String POKEMON_KEY_PREFIX = "pokemon:";
    private static final String POKEMON_SKILL_SUFFIX = ":skill";

    /**
     * Vanilla paths that own an active ability: every path VanillaAbilityHandler.execute claims,
     * plus "endermite", which the ability switch handles itself. Zombie and husk are listed because
     * their handler answers the key with its own message.
     */
    private static final Set<String> VANILLA_ACTIVE = Set.of(
            "skeleton", "stray", "wither_skeleton", "pillager", "vindicator", "llama", "trader_llama",
            "shulker", "evoker", "blaze", "ghast", "wither", "witch", "creeper", "enderman",
            "cave_spider", "chicken", "warden", "snow_golem", "axolotl", "bee", "frog", "goat", "panda",
            "allay", "iron_golem", "zombie", "husk", "guardian", "elder_guardian", "wolf", "cat",
            "ocelot", "polar_bear", "ravager", "illusioner", "slime", "magma_cube", "ender_dragon",
            "phantom", "vex", "silverfish", "sniffer", "camel", "hoglin", "zoglin", "squid",
            "glow_squid", "rabbit", "fox", "parrot", "drowned", "endermite");

    /** Twilight Forest paths whose sneaking press is a second ability with its own cooldown. */
    private static final Set<String> TWILIGHT_SHIFT = Set.of("lich", "snow_queen", "alpha_yeti");

    /** Ice and Fire dragon paths: wing blast on sneak, breath stream otherwise. */
    private static final Set<String> IAF_DRAGONS = Set.of("fire_dragon", "ice_dragon", "lightning_dragon");

    /**
     * False for a null namespace or path. Every namespace other than minecraft counts, because the
     * ability switch ends in the explosion and generic creature attack fallbacks for modded mobs;
     * vanilla mobs need an entry in the vanilla table.
     */
    public static boolean hasActiveAbility(String namespace, String path) {
        if (namespace == null || path == null) return false;
        if (!"minecraft".equals(namespace)) return true;
        return VANILLA_ACTIVE.contains(path);
    }

    /**
     * Move key of a Cobblemon species, e.g. "Pikachu " and "cobblemon:pikachu" both give
     * "pokemon:pikachu", so the species read from the player and from variant NBT agree.
     */
    public static String pokemonCooldownKey(String species) {
        String s = normalize(species);
        int colon = s.lastIndexOf(':');
        return POKEMON_KEY_PREFIX + (colon >= 0 ? s.substring(colon + 1) : s);
    }

    /** The move key, or with {@code skill} the special skill key ("pokemon:pikachu:skill"). */
    public static String pokemonCooldownKey(String species, boolean skill) {
        return skill ? pokemonCooldownKey(species) + POKEMON_SKILL_SUFFIX : pokemonCooldownKey(species);
    }

    /** The Cobblemon carrier type, "cobblemon:pokemon". */
    public static boolean isPokemon(String namespace, String path) {
        return COBBLEMON_NS.equals(namespace) && POKEMON_PATH.equals(path);
    }

    /**
     * Every cooldown key a morph path can set, in HUD row order. Twilight Forest rows list the
     * signature key first, then the sneaking or right-click key, then the throw key; Ice and Fire
     * dragons add the wing blast and stream keys; frostmaw adds its ground quake. Any other value
     * is a plain path or a Cobblemon species, which share this slot, so the path key comes with the
     * species move and skill keys. Keys never set read as ready.
     */
    public static List<String> cooldownKeys(String pathOrCobblemonSpecies) {
        String p = normalize(pathOrCobblemonSpecies);
        switch (p) {
            case "lich":
                return List.of("lich", LichMorphHandler.CLONE_COOLDOWN_KEY);
            case "snow_queen":
                return List.of("snow_queen", TwilightForestPolicy.SNOW_QUEEN_SUMMON_KEY);
            case "alpha_yeti":
                return List.of("alpha_yeti", TwilightForestPolicy.ALPHA_YETI_SNOW_KEY, TwilightForestPolicy.ALPHA_YETI_THROW_KEY);
            case "hydra":
                return List.of(HydraAbilityHelper.BREATH_COOLDOWN_KEY, HydraAbilityHelper.FIRE_COOLDOWN_KEY);
            case "frostmaw":
                return List.of("frostmaw", "frostmaw_quake");
            default:
                break;
        }
        if (IAF_DRAGONS.contains(p)) {
            return List.of(p, p + ":wingblast", "dragon_breath_stream");
        }
        return List.of(p, pokemonCooldownKey(p), pokemonCooldownKey(p, true));
    }

    /** Twilight Forest morphs whose second row is SHIFT plus the ability key. */
    public static boolean twilightShiftRow(String namespace, String path) {
        return TwilightForestPolicy.isTwilightForest(namespace) && TWILIGHT_SHIFT.contains(normalize(path));
    }

    /** Twilight Forest morphs whose second row is a right click: the hydra's fire heads. */
    public static boolean twilightRightClickRow(String namespace, String path) {
        return TwilightForestPolicy.isTwilightForest(namespace) && "hydra".equals(normalize(path));
    }

    /** Twilight Forest morphs with a third, right-click throw row: the alpha yeti. */
    public static boolean twilightThrowRow(String namespace, String path) {
        return TwilightForestPolicy.isTwilightForest(namespace) && "alpha_yeti".equals(normalize(path));
    }

    /**
     * Rows the ability HUD draws. Dragons count breath, secondary and charge rows, plus the
     * Flightmare fuel row. Cobblemon shows move and skill; Twilight Forest shift or right-click
     * morphs show two rows, three with a throw. Anything else shows one row when it has an active
     * ability and none otherwise.
     */
    public static int hudRowCount(String namespace, String path, boolean dragon, boolean breath,
                                  boolean secondary, boolean charge) {
        if (dragon) {
            int rows = (breath ? 1 : 0) + (secondary ? 1 : 0) + (charge ? 1 : 0);
            if (DragonMorphPolicy.BERK_NS.equals(namespace) && "flightmare".equals(path)) rows++;
            return rows;
        }
        if (isPokemon(namespace, path)) return 2;
        if (twilightShiftRow(namespace, path) || twilightRightClickRow(namespace, path)) {
            return twilightThrowRow(namespace, path) ? 3 : 2;
        }
        return hasActiveAbility(namespace, path) ? 1 : 0;
    }

    /** The two frostmaw abilities on the ability key. */
    public enum FrostmawAbility {
        ICE_BREATH,
        ICE_CRYSTAL
    }

    /** Sneaking gives the ice crystal, a plain press the ice breath. */
    public static FrostmawAbility frostmawAbility(boolean sneaking) {
        return sneaking ? FrostmawAbility.ICE_CRYSTAL : FrostmawAbility.ICE_BREATH;
    }

    /** The right-click ground quake needs a plain (not sneaking) click, an empty main hand and the ground. */
    public static boolean frostmawGroundQuakeAllowed(boolean sneaking, boolean mainHandEmpty, boolean onGround) {
        return !sneaking && mainHandEmpty && onGround;
    }

    /** Stream length at age 0. */
    private static final int STREAM_TICKS_MIN = 60;
    /** Stream length added at full age. */
    private static final int STREAM_TICKS_AGE_BONUS = 100;

    /** Age factor clamped to 0..1; NaN counts as 0. */
    private static float age01(float age) {
        if (!(age > 0f)) return 0f;
        return Math.min(1f, age);
    }

    /** Breath stream length in ticks: 60 at age 0 up to 160 at full age. */
    public static int dragonStreamTicks(float age) {
        return STREAM_TICKS_MIN + Math.round(STREAM_TICKS_AGE_BONUS * age01(age));
    }

    /** Ticks between breath pulses: 4 for a hatchling down to 2 for an adult; never below 1. */
    public static int dragonPulseInterval(float age) {
        return Math.max(1, 4 - Math.round(2f * age01(age)));
    }

    /** Charges per pulse: 1 for a hatchling up to 3 for an adult. */
    public static int dragonShotsPerPulse(float age) {
        return 1 + Math.round(2f * age01(age));
    }

    /** Half-angle of the breath cone, in degrees. */
    private static final double BREATH_CONE_DEG = 30.0;

    /**
     * True when the offset (dX, dY, dZ) from the eye lies within range and within the breath cone
     * around the look vector. A zero look or a zero offset is outside.
     */
    public static boolean inBreathCone(double lookX, double lookY, double lookZ,
                                       double dX, double dY, double dZ, double range) {
        double dist = Math.sqrt(dX * dX + dY * dY + dZ * dZ);
        double lookLen = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        if (dist < 1.0e-6 || lookLen < 1.0e-6 || dist > range) return false;
        double cos = (lookX * dX + lookY * dY + lookZ * dZ) / (dist * lookLen);
        return cos >= Math.cos(Math.toRadians(BREATH_CONE_DEG));
    }

    /**
     * The configured carry ratio, scaled for dragons by age: 0.75x for a hatchling up to 1.5x for
     * an adult. Other carriers keep the ratio.
     */
    public static double carrySizeRatio(boolean dragon, float age, double ratio) {
        if (!dragon) return ratio;
        return ratio * (0.75 + 0.75 * age01(age));
    }

    /** Linear size of a box: the geometric mean of width and height (0 for a non-positive side). */
    public static double carrySizeScore(double w, double h) {
        if (!(w > 0.0) || !(h > 0.0)) return 0.0;
        return Math.sqrt(w * h);
    }

    /** The target may be at most {@code ratio} times the carrier's size; a carrier of size 0 carries nothing. */
    public static boolean canCarryBySize(double carrier, double target, double ratio) {
        if (!(carrier > 0.0)) return false;
        return target <= carrier * ratio;
    }

    /** Lang key suffix for a grip name: "CLAW" gives ".claw"; null or blank gives "". */
    public static String grabMessageSuffix(String gripName) {
        if (gripName == null || gripName.isBlank()) return "";
        return "." + gripName.trim().toLowerCase(Locale.ROOT);
    }

    private static String normalize(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}

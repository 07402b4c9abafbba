/*
 * Maps dragon entity ids in the iceandfire namespace to one of three dragon paths, turns a colour
 * index into a per-path colour name, and turns an age in days into a growth stage from 1 to 5. It
 * also classifies a map of tag names by whether it carries only the Variant, AgeTicks and Gender
 * keys. dragonPathOf validates through isDragonPath, and colorName builds on rawName, which builds
 * on rawNames, so the colour tables exist in one place only. Every member is static and the class
 * keeps no mutable state.
 */
package morph;

/**
 * Ice and Fire dragon variant data: colour names per dragon type and growth stages by age in days.
 */
public final class IaFVariantPolicy {

    public static final String NS = "iceandfire";

    public static final String[] DRAGON_PATHS = {"fire_dragon", "ice_dragon", "lightning_dragon"};

    public static final String COLOR_TAG = "Variant";
    public static final String AGE_TAG = "AgeTicks";
    public static final String GENDER_TAG = "Gender";

    /** Number of colour variants per dragon type. */
    public static final int COLOR_COUNT = 4;

    /** First day of each growth stage (stage 1..5). */
    public static final int[] STAGE_START_DAYS = {0, 25, 50, 75, 100};

    /**
     * Negative days clamp to 0 and land in stage 1. The thresholds are written out here rather
     * than read from STAGE_START_DAYS, so changing one means changing the other. Example: 60 days
     * gives stage 3, since 60 ≥ 50 but < 75.
     */
    public static int stageOfDays(int days) {
        int d = Math.max(0, days);
        if (d >= 100) return 5;
        if (d >= 75) return 4;
        if (d >= 50) return 3;
        if (d >= 25) return 2;
        return 1;
    }

    /**
     * Out-of-range stages clamp to 1..5 before indexing, so stage 0 returns 0 and stage 9 returns
     * 100. For stages 1 to 5 this inverts stageOfDays.
     */
    public static int stageStartDays(int stage) {
        int s = Math.max(1, Math.min(STAGE_START_DAYS.length, stage));
        return STAGE_START_DAYS[s - 1];
    }

    /**
     * Matching ignores case and surrounding whitespace, so " Ice_Dragon " is accepted; null is
     * rejected.
     */
    public static boolean isDragonPath(String path) {
        if (path == null) return false;
        String p = path.trim().toLowerCase(java.util.Locale.ROOT);
        for (String candidate : DRAGON_PATHS) {
            if (candidate.equals(p)) return true;
        }
        return false;
    }

    /**
     * Splits at the first colon and returns the lowercased path, for example
     * "IceAndFire:FIRE_DRAGON" gives "fire_dragon". A missing colon, a different namespace or an
     * unknown path all give null.
     */
    public static String dragonPathOf(String id) {
        if (id == null) return null;
        String trimmed = id.trim().toLowerCase(java.util.Locale.ROOT);
        if (trimmed.isEmpty()) return null;
        int colon = trimmed.indexOf(':');
        if (colon < 0) return null;
        String ns = trimmed.substring(0, colon);
        if (!NS.equals(ns)) return null;
        String path = trimmed.substring(colon + 1);
        return isDragonPath(path) ? path : null;
    }

    /**
     * Clamps instead of wrapping, unlike rawName: -1 becomes 0 here, while rawName maps -1 to
     * index 3.
     */
    public static int clampColor(int variant) {
        return Math.max(0, Math.min(COLOR_COUNT - 1, variant));
    }

    /** Raw variant name with trailing underscore; the variant index wraps around. */
    public static String rawName(String path, int variant) {
        String[] table = rawNames(path);
        if (table == null) return null;
        // floorMod keeps the index non-negative, so 5 selects index 1 and -1 selects the last
        // entry.
        return table[Math.floorMod(variant, table.length)];
    }

    /**
     * Drops one trailing underscore and uppercases the first letter, so ice_dragon with variant 2
     * gives "Sapphire". An unknown path gives null.
     */
    public static String colorName(String path, int variant) {
        String raw = rawName(path, variant);
        if (raw == null) return null;
        String trimmed = raw.endsWith("_") ? raw.substring(0, raw.length() - 1) : raw;
        if (trimmed.isEmpty()) return null;
        return Character.toUpperCase(trimmed.charAt(0)) + trimmed.substring(1);
    }

    /**
     * Builds a new array on every call, so a caller that changes the returned array does not
     * affect later calls. The path is normalised the same way as in isDragonPath.
     */
    public static String[] rawNames(String path) {
        if (path == null) return null;
        return switch (path.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "fire_dragon" -> new String[] {"red_", "green_", "bronze_", "gray_"};
            case "ice_dragon" -> new String[] {"blue_", "white_", "sapphire_", "silver_"};
            case "lightning_dragon" -> new String[] {"electric_", "amythest_", "copper_", "black_"};
            default -> null;
        };
    }

    /** True if the tags hold only Variant, AgeTicks and Gender, with at least Variant or AgeTicks. */
    public static boolean isDragonFlavor(java.util.Map<String, Integer> tagTypes) {
        // Only the keys are checked; the Integer values are ignored. Gender alone returns false
        // because hasAxis stays false, and any other key rejects the map at once.
        if (tagTypes == null || tagTypes.isEmpty()) return false;
        boolean hasAxis = false;
        for (String key : tagTypes.keySet()) {
            if (COLOR_TAG.equals(key) || AGE_TAG.equals(key)) hasAxis = true;
            else if (!GENDER_TAG.equals(key)) return false;
        }
        return hasAxis;
    }

    /** True if the tags contain Variant and nothing besides Variant and Gender. */
    public static boolean isColorOnly(java.util.Map<String, Integer> tagTypes) {
        // Stricter than isDragonFlavor because AgeTicks rejects the map here: {Variant, Gender} is
        // true, {Variant, AgeTicks} is false.
        if (tagTypes == null || !tagTypes.containsKey(COLOR_TAG)) return false;
        for (String key : tagTypes.keySet()) {
            if (COLOR_TAG.equals(key) || GENDER_TAG.equals(key)) continue;
            return false;
        }
        return true;
    }

    private IaFVariantPolicy() {}
}

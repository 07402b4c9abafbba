package morph;

import java.util.Locale;
import java.util.Set;

/**
 * Pure rules for modded mobs whose class does not tell whether they live in water: fully aquatic
 * mobs without a water-animal class dry out on land, and amphibious mobs with one do not. Ids are
 * full {@code namespace:path} strings; vanilla ids are left to the fixed types and the class check
 * of the caller. Both rules read the path word by word (split at '_').
 */
public final class HybridAquaticPolicy {

    private HybridAquaticPolicy() {}

    /** Words of fully aquatic mobs: they breathe water or cannot move on land. */
    private static final Set<String> AQUATIC_WORDS = Set.of(
            "shark", "squid", "eel", "whale", "dolphin", "orca", "octopus", "lamprey", "piranha",
            "cod", "salmon", "manta", "stingray", "jelly", "scyphoid", "seahorse", "narwhal");

    /** Words of amphibious mobs: they breathe air and walk on land. */
    private static final Set<String> HYBRID_WORDS = Set.of(
            "turtle", "terrapin", "frog", "toad", "crab", "penguin", "otter", "beaver", "hippo",
            "alligator", "crocodile", "caiman", "newt", "salamander", "axolotl", "platypus",
            "duck", "seal", "walrus", "mudskipper", "capybara");

    /**
     * A modded mob that dries out on land: a path word names a fully aquatic animal, or ends in
     * "fish" (silverfish excepted).
     */
    public static boolean driesOnLand(String entityId) {
        for (String word : moddedWords(entityId)) {
            if (AQUATIC_WORDS.contains(word)) return true;
            if (word.endsWith("fish") && !word.equals("silverfish")) return true;
        }
        return false;
    }

    /** A modded amphibious mob: a path word names an animal that lives in and out of water. */
    public static boolean isHybridAquatic(String entityId) {
        for (String word : moddedWords(entityId)) {
            if (HYBRID_WORDS.contains(word)) return true;
        }
        return false;
    }

    /** Path words of a modded id; none for null, malformed or vanilla ids. */
    private static String[] moddedWords(String entityId) {
        if (entityId == null) return new String[0];
        int colon = entityId.indexOf(':');
        if (colon <= 0 || colon == entityId.length() - 1) return new String[0];
        if ("minecraft".equals(entityId.substring(0, colon))) return new String[0];
        return entityId.substring(colon + 1).toLowerCase(Locale.ROOT).split("[_/]");
    }
}

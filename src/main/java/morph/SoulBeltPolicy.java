package morph;

/**
 * Soul Belt identifiers and resource paths, plus the rule for when a missing
 * Belt blocks abilities.
 */
public final class SoulBeltPolicy {
    /**
     * ITEM_ID is "morphsofpkg:soul_belt". The file paths below reuse MOD_ID and ITEM_PATH, so
     * renaming either one moves every path.
     */
    public static final String ITEM_PATH = "soul_belt";
    public static final String MOD_ID = "morphsofpkg";
    public static final String ITEM_ID = MOD_ID + ":" + ITEM_PATH;
    public static final String ADVANCEMENT_PATH = "welcome_the_family";
    public static final String ADVANCEMENT_CRITERION = "worn";
    /**
     * These paths start at the project root, not at the classpath root.
     */
    public static final String ADVANCEMENT_FILE = "src/main/resources/data/" + MOD_ID + "/advancements/" + ADVANCEMENT_PATH + ".json";
    public static final String MODEL_FILE = "src/main/resources/assets/" + MOD_ID + "/models/item/" + ITEM_PATH + ".json";
    public static final String RECIPE_FILE = "src/main/resources/data/" + MOD_ID + "/recipes/" + ITEM_PATH + ".json";
    public static final String TEXTURE_FILE = "src/main/resources/assets/" + MOD_ID + "/textures/item/" + ITEM_PATH + ".png";

    /** True only when the Belt is required and not worn. */
    public static boolean blocksAbilities(boolean required, boolean worn) {
        return required && !worn;
    }

    /** Same rule as {@link #blocksAbilities}: warn whenever abilities are blocked. */
    public static boolean shouldWarn(boolean required, boolean worn) {
        return blocksAbilities(required, worn);
    }

    private SoulBeltPolicy() {
    }
}

package morph;

/**
 * Pure rules for how mobs treat a morphed player ({@link MorphHostileHandler}). No Minecraft
 * imports: the handler reads the entity types and passes plain flags.
 */
public final class MorphHostilePolicy {

    private MorphHostilePolicy() {}

    /** Config value of {@code Config.HOSTILE_MODE}: no mob leaves the morphed player alone. */
    public static final String MODE_OFF = "off";
    /** Default mode: hostile mobs leave the player alone while the morph is hostile too. */
    public static final String MODE_HOSTILE = "hostile";
    /** Every mob leaves a morphed player alone. */
    public static final String MODE_ALL = "all";

    /**
     * Whether a mob must not target (or turn on) a morphed player.
     *
     * <p>"off" never blocks, "all" always blocks, and "hostile" blocks only when both the morph
     * and the mob are hostile. Any other value, null included, reads as the default "hostile".
     *
     * @param mode         the {@code Config.HOSTILE_MODE} value
     * @param morphHostile the player's morph counts as hostile
     * @param mobHostile   the mob counts as hostile
     */
    public static boolean shouldNotTarget(String mode, boolean morphHostile, boolean mobHostile) {
        String m = mode == null ? MODE_HOSTILE : mode.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (m) {
            case MODE_OFF -> false;
            case MODE_ALL -> true;
            default -> morphHostile && mobHostile;
        };
    }

    /** A morph type is hostile when its vanilla category is MONSTER or it is in the hostile group. */
    public static boolean isHostileType(boolean vanillaMonster, boolean inHostileGroup) {
        return vanillaMonster || inHostileGroup;
    }

    /** A mob is hostile when it is an {@code Enemy} or its type is in the hostile group. */
    public static boolean isHostileEntity(boolean isEnemy, boolean inHostileGroup) {
        return isEnemy || inHostileGroup;
    }
}

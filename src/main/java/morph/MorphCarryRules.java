package morph;

/**
 * How many mobs a carrier holds at once.
 */
public final class MorphCarryRules {

    private MorphCarryRules() {
    }

    /**
     * One mob plus the type's extra capacity ({@link MorphManager#getCarryBonus}); a negative bonus
     * counts as none, so every carrier holds at least one.
     */
    public static int carryCapacity(int extra) {
        return 1 + Math.max(0, extra);
    }
}

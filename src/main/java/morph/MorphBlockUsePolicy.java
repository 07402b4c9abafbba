package morph;

/**
 * Reach checks for morph block use, and whether a usable block under the
 * crosshair takes precedence over morph abilities.
 */
public final class MorphBlockUsePolicy
{
    /** Default block interaction reach. */
    public static final double BLOCK_USE_REACH = 4.5D;

    private MorphBlockUsePolicy()
    {
    }

    public static boolean isWithinUseReach(double blockDistance)
    {
        return blockDistance <= BLOCK_USE_REACH;
    }

    /**
     * The player's reach can extend the default but never shrink it. With reach 3.0, a block at
     * 4.5 is still usable.
     */
    public static boolean isWithinUseReach(double blockDistance, double playerReach)
    {
        return blockDistance <= Math.max(BLOCK_USE_REACH, playerReach);
    }

    /**
     * @param aimingAtUsableBlock whether the crosshair is on a usable block
     * @return true when the block interaction wins
     */
    public static boolean blockWins(boolean aimingAtUsableBlock)
    {
        return aimingAtUsableBlock;
    }
}

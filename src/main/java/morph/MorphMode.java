package morph;

/**
 * How morphing plays, picked by the {@code general.mode} config value.
 */
public enum MorphMode {
    /** Kill a mob to unlock its morph; the morph takes over the mob's attributes. */
    CLASSIC(true),
    /** Looks only: kills unlock nothing and the player's attributes stay at their defaults. */
    COSMETIC(false);

    private final boolean transferAttributes;

    MorphMode(boolean transferAttributes) {
        this.transferAttributes = transferAttributes;
    }

    /** False keeps the player's attributes pinned to their defaults while morphed. */
    public boolean isTransferAttributes() {
        return transferAttributes;
    }
}

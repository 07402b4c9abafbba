package morph;

/**
 * Movement keys of the local player, written by MorphEventHandler every client tick. Server code
 * that reads them (ghost phasing) only sees real values in singleplayer, where both sides share
 * this class.
 */
public final class MorphInputState {

    /** The jump key is held. */
    public static volatile boolean jumpHeld = false;
    /** Any of the forward, back, left or right keys is held. */
    public static volatile boolean moveKeyHeld = false;

    private MorphInputState() {}
}

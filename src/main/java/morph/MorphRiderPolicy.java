package morph;

import java.util.Collection;

/**
 * Pure rules for other players riding a morphed player ({@link MorphRiderHandler},
 * {@link MorphRiderState}).
 */
public final class MorphRiderPolicy {

    private MorphRiderPolicy() {}

    /**
     * A morph can carry riders when its mob could be ridden itself, by the same rule as
     * {@link MorphMountPolicy#isMountable}.
     */
    public static boolean isRideableMorph(String morphId, boolean living, boolean hostile,
                                          Collection<String> extra) {
        return MorphMountPolicy.isMountable(morphId, living, hostile, extra);
    }

    /**
     * A rider is restricted (no attacks, no use, no interaction) while the owner it sits on is
     * moving; a standing owner hands control to the rider.
     */
    public static boolean restrictsRider(boolean ownerMoving) {
        return ownerMoving;
    }
}

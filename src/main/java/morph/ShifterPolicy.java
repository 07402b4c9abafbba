package morph;

/**
 * Pure rules of the genetic shifter ("race") roll.
 */
public final class ShifterPolicy {

    private ShifterPolicy() {}

    /** A roll makes a shifter when the dice (0 inclusive to 1 exclusive) fall below the chance. */
    public static boolean roll(double dice, double chance) {
        return dice < clampChance(chance);
    }

    /** Keeps a chance in 0..1; NaN counts as 0. */
    public static double clampChance(double chance) {
        if (Double.isNaN(chance)) return 0.0;
        return Math.max(0.0, Math.min(1.0, chance));
    }

    /** Log text of a player's flag: "undecided" before any roll, else "shifter" or "normal". */
    public static String describe(boolean shifter, boolean decided) {
        if (!decided) return "undecided";
        return shifter ? "shifter" : "normal";
    }
}

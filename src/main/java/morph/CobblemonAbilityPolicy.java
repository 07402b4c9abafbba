package morph;

/**
 * Pure cooldown rules for the Cobblemon special skills (sneak + ability key). The kind of skill a
 * species has comes from {@code CobblemonSupport.speciesSkill(species)}; the cooldown depends on
 * the kind only.
 */
public final class CobblemonAbilityPolicy {

    private CobblemonAbilityPolicy() {}

    /** Kind of a species' special skill. */
    public enum Skill {
        /** The species has no special skill of its own. */
        NONE,
        TELEPORT,   // short blink
        HEAL,       // restores health
        DIG,        // burrows through the ground
        FLY,        // takes off
        SURF,       // swims fast
        FLASH,      // lights up and blinds
        STRENGTH    // smashes and shoves
    }

    /** Cooldown in seconds of a skill kind; null counts as NONE. */
    public static int cooldownSeconds(Skill skill) {
        if (skill == null) return 5;
        return switch (skill) {
            case NONE -> 5;
            case TELEPORT -> 10;
            case HEAL -> 30;
            case DIG -> 8;
            case FLY -> 20;
            case SURF -> 12;
            case FLASH -> 15;
            case STRENGTH -> 8;
        };
    }
}

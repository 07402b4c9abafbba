package morph;

/**
 * Pure data/policy for the Alex's Mobs "signature abilities": namespace check,
 * species-to-signature map and cooldown in seconds. No Minecraft imports here.
 *
 * <p>The effects themselves live in the dispatch helper
 * ({@link AlexsMobsAbilityHelper}).
 */
public final class AlexsMobsPolicy {

    private AlexsMobsPolicy() {}

    /** Namespace of Alex's Mobs. */
    public static final String NAMESPACE = "alexsmobs";

    /**
     * Signature effect, shared by one or more species.
     */
    public enum Signature {
        /**
         * NONE means no signature. dispatch compares against it to return false, and
         * cooldownSeconds maps it to 0.
         */
        NONE,
        MAUL,          // grizzly_bear, sea_bear — colpo corto, danno + Mining Fatigue
        SPRINT,        // roadrunner, seal — Speed/Jump Boost breve
        LEAP,          // gazelle, jerboa, dropbear, tiger, snow_leopard, bald_eagle, soul_vulture — balzo + Slow Falling
        KICK,          // kangaroo — danno + forte knockback
        GLIDE,         // sugar_glider, flying_fish, hummingbird — planata (Slow Falling)
        CAMO,          // mimic_octopus, mimicube, potoo, spectre — Invisibility breve
        INK,           // giant_squid — Blindness + Mining Fatigue nel raggio
        DEATH_ROLL,    // crocodile, caiman, alligator — danno AoE ravvicinato
        CONSTRICT,     // anaconda — Mining Fatigue + Weakness + tira il target
        VENOM,         // rattlesnake, komodo_dragon, tarantula_hawk, scorpion, centipede, jellyfish, comb_jelly, skunk — Poison + Nausea
        CHARGE,        // elephant, rhinoceros, bison, moose, tusklin, rocky_roller, straddler — carica + knockback
        PUNCH,         // mantis_shrimp — pugno singolo altissimo
        FRENZY,        // tasmanian_devil, maned_wolf, hammerhead_shark, frilled_shark, great_white_shark, riverwolf — Strength + Speed
        BREACH,        // orca — salto in avanti + AoE
        SONAR,         // cachalot_whale — Glowing nelle creature vicine
        FIRE_BREATH,   // laviathan — fiammata direzionale, incendia i bersagli
        FROST,         // froststalker — AoE + Mining Fatigue + freeze
        SCREECH,       // murmur, skreecher, mapinguari — Darkness + Nausea AoE
        DEVOUR,        // cosmaw — pull AoE + danno
        WARP,          // endergrade, void_worm, warped_mosco, enderiophage — teletrasporto corto
        BLOOD_DRAIN,   // crimson_mosquito — danno + cura il caster
        CHEST_BEAT,    // gorilla, capuchin_monkey, gelada_monkey, marmoset — Weakness + Mining Fatigue AoE
        TONGUE,        // warped_toad — danno + pull target
        SPORE,         // bunfungus, mungus — Poison + Nausea AoE
        SHELL,         // terrapin — Resistance + Mining Fatigue
        BURROW         // mole, underminer — Invisibility + Speed
    }

    /**
     * Null-safe, because equals is called on the constant. The match is exact and case-sensitive.
     */
    public static boolean isAlexsMobs(String namespace) {
        return NAMESPACE.equals(namespace);
    }

    /**
     * Maps an Alex's Mobs entity path to its signature.
     *
     * <p>Returns {@link Signature#NONE} for {@code null} or any path not in the map.</p>
     */
    public static Signature signature(String path) {
        // Needed because a switch on a null String throws NullPointerException.
        if (path == null) return Signature.NONE;
        // Paths match exactly and are case-sensitive. A path may appear in only one group, because
        // a duplicate case label does not compile. Anything unlisted falls to NONE.
        return switch (path) {
            case "grizzly_bear", "sea_bear" -> Signature.MAUL;
            case "roadrunner", "seal" -> Signature.SPRINT;
            case "gazelle", "jerboa", "dropbear", "tiger", "snow_leopard",
                 "bald_eagle", "soul_vulture" -> Signature.LEAP;
            case "kangaroo" -> Signature.KICK;
            case "sugar_glider", "flying_fish", "hummingbird" -> Signature.GLIDE;
            case "mimic_octopus", "mimicube", "potoo", "spectre" -> Signature.CAMO;
            case "giant_squid" -> Signature.INK;
            case "crocodile", "caiman", "alligator" -> Signature.DEATH_ROLL;
            case "anaconda" -> Signature.CONSTRICT;
            case "rattlesnake", "komodo_dragon", "tarantula_hawk",
                 "scorpion", "centipede", "jellyfish", "comb_jelly", "skunk" -> Signature.VENOM;
            case "elephant", "rhinoceros", "bison", "moose",
                 "tusklin", "rocky_roller", "straddler" -> Signature.CHARGE;
            case "mantis_shrimp" -> Signature.PUNCH;
            case "tasmanian_devil", "maned_wolf", "hammerhead_shark",
                 "frilled_shark", "great_white_shark", "riverwolf" -> Signature.FRENZY;
            case "orca" -> Signature.BREACH;
            case "cachalot_whale" -> Signature.SONAR;
            case "laviathan" -> Signature.FIRE_BREATH;
            case "froststalker" -> Signature.FROST;
            case "murmur", "skreecher", "mapinguari" -> Signature.SCREECH;
            case "cosmaw" -> Signature.DEVOUR;
            case "endergrade", "void_worm", "warped_mosco", "enderiophage" -> Signature.WARP;
            case "crimson_mosquito" -> Signature.BLOOD_DRAIN;
            case "gorilla", "capuchin_monkey", "gelada_monkey", "marmoset" -> Signature.CHEST_BEAT;
            case "warped_toad" -> Signature.TONGUE;
            case "bunfungus", "mungus" -> Signature.SPORE;
            case "terrapin" -> Signature.SHELL;
            case "mole", "underminer" -> Signature.BURROW;
            default -> Signature.NONE;
        };
    }

    /**
     * Cooldown (secondi) per signature; 0 per {@code NONE}.
     */
    public static int cooldownSeconds(Signature sig) {
        // This switch expression has no default, so adding a Signature constant without a case
        // here fails to compile. Values are seconds. A null sig throws NullPointerException.
        return switch (sig) {
            case MAUL -> 8;
            case SPRINT -> 12;
            case LEAP -> 6;
            case KICK -> 8;
            case GLIDE -> 15;
            case CAMO -> 20;
            case INK -> 15;
            case DEATH_ROLL -> 10;
            case CONSTRICT -> 12;
            case VENOM -> 10;
            case CHARGE -> 10;
            case PUNCH -> 8;
            case FRENZY -> 15;
            case BREACH -> 10;
            case SONAR -> 20;
            case FIRE_BREATH -> 20;
            case FROST -> 10;
            case SCREECH -> 12;
            case DEVOUR -> 20;
            case WARP -> 10;
            case BLOOD_DRAIN -> 10;
            case CHEST_BEAT -> 12;
            case TONGUE -> 8;
            case SPORE -> 12;
            case SHELL -> 15;
            case BURROW -> 15;
            case NONE -> 0;
        };
    }
}

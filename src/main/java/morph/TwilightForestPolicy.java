/*
 * Rule table for morphs into creatures of the twilightforest namespace. It splits ids into
 * namespace and path, maps a normalized path to a Signature ability, and from that Signature
 * derives a cooldown, message and miss keys, lang keys and a sound path. The numeric constants
 * hold the tuning values for each ability and for the naga, snow queen and alpha yeti specials.
 * Path lookups trim and lowercase their input first, while namespace checks compare exactly
 * against NS, so a namespace must already be lowercase. All methods are static and share no
 * mutable state.
 */
package morph;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TwilightForestPolicy {
    /**
     * isTwilightForest compares against this exactly, and isTwilightForestId checks for it
     * followed by a colon.
     */
    public static final String NS = "twilightforest";

    private TwilightForestPolicy() {
    }

    /**
     * Ability kinds a morph can trigger. NONE marks a path with no ability and yields a zero
     * cooldown and empty keys in the lookups below.
     */
    public enum Signature {
        NONE,
        CHARGE,
        SLAM,
        FIRE_BREATH,
        BOLT_BARRAGE,
        ICE_BEAM,
        GRAB,
        HAUNT,
        SPLIT,
        BOMB,
        GHOST_FIRE,
        DRAIN,
        SHELL
    }

    /**
     * Each path here maps to a Signature other than NONE in signature(), and that switch names no
     * other paths. Keep the two in step when adding a creature.
     */
    public static final List<String> SIGNATURE_PATHS = List.of(
            "naga", "minotaur", "minoshroom", "kobold", "blockchain_goblin", "upper_goblin_knight",
            "lower_goblin_knight", "hostile_wolf", "boar", "quest_ram", "carminite_broodling",
            "towerwood_borer", "knight_phantom", "giant_miner", "armored_giant", "troll",
            "yeti", "alpha_yeti", "slider", "hydra", "fire_beetle", "lich", "lich_minion",
            "death_tome", "skeleton_druid", "carminite_golem", "adherent", "harbinger_cube",
            "roving_cube", "snow_guardian", "boggard", "slime_beetle", "snow_queen", "winter_wolf",
            "stable_ice_core", "unstable_ice_core", "king_spider", "pinch_beetle", "hedge_spider",
            "swarm_spider", "wraith", "mist_wolf", "maze_slime", "redcap", "redcap_sapper",
            "ur_ghast", "carminite_ghastguard", "mosquito_swarm", "helmet_crab");

    /**
     * This check is case-sensitive, so "TwilightForest" fails here even though pathOf and
     * signature lowercase their input. Null gives false.
     */
    public static boolean isTwilightForest(String namespace) {
        return NS.equals(namespace);
    }

    /**
     * Returns the text after the first colon, trimmed and lowercased, and does not check the
     * namespace. For example, " TwilightForest:Naga " gives "naga", "minecraft:zombie" gives
     * "zombie", and null gives "".
     */
    public static String pathOf(String fullId) {
        if (fullId == null) return "";
        String id = fullId.trim().toLowerCase(Locale.ROOT);
        int colon = id.indexOf(':');
        // colon <= 0 rejects both a missing colon (-1) and an empty namespace such as ":naga". The
        // second test rejects a trailing colon that would leave an empty path.
        if (colon <= 0 || colon == id.length() - 1) return "";
        return id.substring(colon + 1);
    }

    public static boolean isTwilightForestId(String fullId) {
        if (fullId == null) return false;
        String id = fullId.trim().toLowerCase(Locale.ROOT);
        // The length test rejects a bare "twilightforest:" with nothing after it. Unlike
        // isTwilightForest, mixed case passes because the id is lowercased first.
        return id.startsWith(NS + ":") && id.length() > NS.length() + 1;
    }

    /**
     * The path is trimmed and lowercased, so " Lich " gives BOLT_BARRAGE. Null and unknown paths
     * give NONE.
     */
    public static Signature signature(String path) {
        if (path == null) return Signature.NONE;
        return switch (path.trim().toLowerCase(Locale.ROOT)) {
            case "naga", "minotaur", "kobold", "blockchain_goblin", "upper_goblin_knight",
                    "lower_goblin_knight", "hostile_wolf", "boar", "quest_ram", "carminite_broodling",
                    "towerwood_borer" -> Signature.CHARGE;
            case "minoshroom", "giant_miner", "armored_giant", "troll", "yeti", "alpha_yeti", "slider" -> Signature.SLAM;
            case "hydra", "fire_beetle" -> Signature.FIRE_BREATH;
            case "lich", "lich_minion", "death_tome", "skeleton_druid", "carminite_golem", "adherent",
                    "harbinger_cube", "roving_cube", "snow_guardian", "boggard", "slime_beetle",
                    "knight_phantom" -> Signature.BOLT_BARRAGE;
            case "snow_queen", "winter_wolf", "stable_ice_core", "unstable_ice_core" -> Signature.ICE_BEAM;
            case "king_spider", "pinch_beetle", "hedge_spider", "swarm_spider" -> Signature.GRAB;
            case "wraith", "mist_wolf" -> Signature.HAUNT;
            case "maze_slime" -> Signature.SPLIT;
            case "redcap", "redcap_sapper" -> Signature.BOMB;
            case "ur_ghast", "carminite_ghastguard" -> Signature.GHOST_FIRE;
            case "mosquito_swarm" -> Signature.DRAIN;
            case "helmet_crab" -> Signature.SHELL;
            default -> Signature.NONE;
        };
    }

    public static boolean hasSignature(String path) {
        return signature(path) != Signature.NONE;
    }

    /**
     * Bosses are judged by the normalized path alone, with no namespace check, so "Hydra" gives
     * true.
     */
    public static boolean boss(String path) {
        return switch (normalize(path)) {
            case "naga", "lich", "hydra", "minoshroom", "snow_queen", "ur_ghast",
                    "alpha_yeti", "knight_phantom", "slider" -> true;
            default -> false;
        };
    }

    /**
     * Null becomes "", so switching on the result cannot throw for null input.
     */
    private static String normalize(String path) {
        return path == null ? "" : path.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Yields the full maze slime id only when the namespace matches exactly and the path
     * normalizes to maze_slime. Every other input gives "".
     */
    public static String splitEntityId(String namespace, String path) {
        return isTwilightForest(namespace) && "maze_slime".equals(normalize(path))
                ? "twilightforest:maze_slime" : "";
    }

    /**
     * Cooldown in seconds per Signature, where null and NONE both give 0. The switch names every
     * constant without a default, so a new Signature constant will not compile until it gets a
     * value here, in messageKey and in soundPath.
     */
    public static int cooldownSeconds(Signature s) {
        if (s == null) return 0;
        return switch (s) {
            case CHARGE -> 8;
            case SLAM -> 10;
            case FIRE_BREATH -> 12;
            case BOLT_BARRAGE -> 12;
            case ICE_BEAM -> 10;
            case GRAB -> 8;
            case HAUNT -> 14;
            case SPLIT -> 12;
            case BOMB -> 15;
            case GHOST_FIRE -> 14;
            case DRAIN -> 6;
            case SHELL -> 20;
            case NONE -> 0;
        };
    }

    /**
     * Message key per ability. As in cooldownSeconds, null and NONE give "".
     */
    public static String messageKey(Signature s) {
        if (s == null) return "";
        return switch (s) {
            case CHARGE -> "morph.ability.twilightforest.charge";
            case SLAM -> "morph.ability.twilightforest.slam";
            case FIRE_BREATH -> "morph.ability.twilightforest.fire_breath";
            case BOLT_BARRAGE -> "morph.ability.twilightforest.barrage";
            case ICE_BEAM -> "morph.ability.twilightforest.ice_beam";
            case GRAB -> "morph.ability.twilightforest.grab";
            case HAUNT -> "morph.ability.twilightforest.haunt";
            case SPLIT -> "morph.ability.twilightforest.split";
            case BOMB -> "morph.ability.twilightforest.bomb";
            case GHOST_FIRE -> "morph.ability.twilightforest.ghost_fire";
            case DRAIN -> "morph.ability.twilightforest.drain";
            case SHELL -> "morph.ability.twilightforest.shell";
            case NONE -> "";
        };
    }

    /**
     * Only GRAB and DRAIN have a second key, ending in no_target. Every other Signature and null
     * give "".
     */
    public static String missKey(Signature s) {
        if (s == null) return "";
        return switch (s) {
            case GRAB -> "morph.ability.twilightforest.grab.no_target";
            case DRAIN -> "morph.ability.twilightforest.drain.no_target";
            default -> "";
        };
    }

    /**
     * Collects the non-empty keys from messageKey and missKey, in that order. GRAB gives two,
     * CHARGE gives one, and NONE or null give an empty list. The returned list is unmodifiable.
     */
    public static List<String> langKeys(Signature s) {
        List<String> out = new ArrayList<>(2);
        if (!messageKey(s).isEmpty()) out.add(messageKey(s));
        if (!missKey(s).isEmpty()) out.add(missKey(s));
        return List.copyOf(out);
    }

    /**
     * SPLIT, NONE and null have no sound and give "".
     */
    public static String soundPath(Signature s) {
        if (s == null) return "";
        return switch (s) {
            case CHARGE -> "entity.twilightforest.minotaur.attack";
            case SLAM -> "entity.twilightforest.minoshroom.slam";
            case FIRE_BREATH -> "entity.twilightforest.hydra.shoot_fire";
            case BOLT_BARRAGE -> "entity.twilightforest.lich.shoot";
            case ICE_BEAM -> "entity.twilightforest.snow_queen.attack";
            case GRAB -> "entity.twilightforest.yeti.grab";
            case HAUNT -> "entity.twilightforest.wraith.ambient";
            case SPLIT, NONE -> "";
            case BOMB -> "entity.twilightforest.alpha_yeti.throw";
            case GHOST_FIRE -> "entity.twilightforest.ur_ghast.shoot";
            case DRAIN -> "entity.twilightforest.mosquito.ambient";
            case SHELL -> "entity.twilightforest.helmet_crab.hurt";
        };
    }

    /**
     * Tuning values for each ability. The *_TICKS values are game ticks at 20 per second, so
     * ICE_FREEZE_TICKS of 200 lasts 10 seconds.
     */
    public static final double CHARGE_RADIUS = 5.0;
    public static final float CHARGE_DAMAGE = 6.0F;
    public static final double CHARGE_PUSH = 1.15;
    public static final double SLAM_RADIUS = 5.5;
    public static final float SLAM_DAMAGE = 8.0F;
    public static final double SLAM_KNOCKBACK = 1.2;
    public static final double BREATH_RANGE = 6.0;
    public static final float BREATH_DAMAGE = 6.0F;
    public static final int BREATH_FIRE_SECONDS = 4;
    public static final int BARRAGE_COUNT = 5;
    public static final double BARRAGE_DAMAGE = 3.0;
    public static final double BARRAGE_SPEED = 1.6;
    public static final float BARRAGE_SPREAD = 0.12F;
    public static final double ICE_RANGE = 7.0;
    public static final float ICE_DAMAGE = 5.0F;
    public static final int ICE_FREEZE_TICKS = 200;
    public static final int ICE_SLOW_TICKS = 100;
    public static final double GRAB_RANGE = 4.0;
    public static final float GRAB_DAMAGE = 6.0F;
    public static final double GRAB_PULL = 1.0;
    public static final double HAUNT_RADIUS = 7.0;
    public static final float HAUNT_DAMAGE = 5.0F;
    public static final int HAUNT_DARKNESS_TICKS = 120;
    public static final int HAUNT_WEAKNESS_TICKS = 120;
    public static final int BOMB_FUSE = 60;
    public static final float BOMB_POWER = 2.0F;
    public static final double GHOST_FIRE_SPEED = 1.2;
    public static final int GHOST_FIRE_EXPLOSION = 1;
    public static final int GHOST_FIRE_COUNT = 3;
    public static final double GHOST_FIRE_SPREAD = 8.0;
    public static final double GHOST_FIRE_DISTANCE = 8.5;
    public static final double DRAIN_RANGE = 4.0;
    public static final float DRAIN_DAMAGE = 5.0F;
    public static final float DRAIN_HEAL = 3.0F;
    public static final int SHELL_RESISTANCE_TICKS = 200;
    public static final int SHELL_ABSORPTION_TICKS = 200;
    public static final double NAGA_SPEED_MULT = 2.0;
    public static final double NAGA_WALK_CEILING = 0.55;

    public static final int SNOW_QUEEN_ICE_TRAIL_PERIOD_TICKS = 8;
    public static final double SNOW_QUEEN_ICE_TRAIL_MOVE_EPSILON = 0.10;
    public static final int SNOW_QUEEN_SUMMON_COOLDOWN_SECONDS = 3;
    /**
     * TwilightForestSummonHandler compares this against the player's live tagged minions before
     * each summon. A player owning 2 can summon one more, while at 3 nothing spawns.
     */
    public static final int SNOW_QUEEN_MAX_SUMMONS = 3;

    public static final String SNOW_QUEEN_SUMMON_KEY = "snow_queen:minions";

    /**
     * Unlike nagaPassive, this ignores the namespace and checks only the path.
     */
    public static boolean nagaBreaksBlocks(String path) {
        return "naga".equals(normalize(path));
    }

    public static boolean nagaPassive(String namespace, String path) {
        return isTwilightForest(namespace) && "naga".equals(normalize(path));
    }

    public static double speedMultiplier(String namespace, String path) {
        // The naga gets NAGA_SPEED_MULT (2.0), and every other morph keeps 1.0, so multiplying by
        // the result is neutral for them.
        return isTwilightForest(namespace) && "naga".equals(normalize(path)) ? NAGA_SPEED_MULT : 1.0;
    }

    /**
     * TwilightForestSummonHandler walks this list in order and uses the first id that resolves to
     * an entity type. The order therefore decides which single minion type is summoned.
     */
    public static final List<String> SNOW_QUEEN_MINION_IDS = List.of(
            "twilightforest:snow_guardian",
            "twilightforest:stable_ice_core",
            "twilightforest:unstable_ice_core",
            "twilightforest:winter_wolf");

    public static final int ALPHA_YETI_THROW_COOLDOWN_SECONDS = 20;
    public static final int ALPHA_YETI_SNOW_COOLDOWN_SECONDS = 10;
    public static final int ALPHA_YETI_SLAM_COOLDOWN_SECONDS = 5;
    public static final String ALPHA_YETI_THROW_KEY = "alpha_yeti:throw";
    public static final String ALPHA_YETI_SNOW_KEY = "alpha_yeti:snow";
    public static final int ALPHA_YETI_SNOWBALLS = 12;
    public static final double ALPHA_YETI_SNOWBALL_SPEED = 0.85;
    public static final double ALPHA_YETI_THROW_RANGE = 6.0;
    public static final float ALPHA_YETI_THROW_DAMAGE = 8.0F;

    public static final String LICH_BOLT_ENTITY = "twilightforest:lich_bolt";

    public static final int NAGA_BREAK_RANGE = 4;
    public static final double NAGA_CONTACT_RANGE = 2.6;
    public static final float NAGA_CONTACT_DAMAGE = 4.0F;
    public static final int NAGA_CONTACT_COOLDOWN_TICKS = 20;
    public static final double NAGA_CONTACT_PUSH = 0.7;
    public static final int NAGA_SWEEP_RANGE = 3;
    public static final int NAGA_SWEEP_ABOVE_HEAD = 1;
    public static final int NAGA_SWEEP_BELOW_FEET = 0;
    public static final int NAGA_SWEEP_PERIOD_TICKS = 15;
    public static final int NAGA_SWEEP_BREAK_BUDGET = 6;
    public static final int NAGA_GROUND_BREAK_BUDGET = 4;
    public static final int NAGA_GROUND_RADIUS = 1;
    public static final double NAGA_MOVE_EPSILON = 0.02;

    /**
     * An alpha yeti SLAM uses 5 seconds instead of SLAM's usual 10. Every other case, null s
     * included, falls through to cooldownSeconds(s).
     */
    public static int cooldownSeconds(Signature s, String path) {
        if (s == Signature.SLAM && "alpha_yeti".equals(normalize(path))) {
            return ALPHA_YETI_SLAM_COOLDOWN_SECONDS;
        }
        return cooldownSeconds(s);
    }

    public static double walkCeiling(String namespace, String path) {
        // Gives 0.55 for the naga and 0.0 otherwise, using the same exact namespace check as
        // nagaPassive.
        return isTwilightForest(namespace) && "naga".equals(normalize(path)) ? NAGA_WALK_CEILING : 0.0;
    }

    /**
     * Any non-negative destroy speed counts as breakable, including 0.0. Negative values return
     * false.
     */
    public static boolean breakable(float destroySpeed) {
        return destroySpeed >= 0.0F;
    }
}

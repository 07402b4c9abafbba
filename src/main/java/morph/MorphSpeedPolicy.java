/*
 * Turns a morph id and its raw movement-speed attribute into walk, stroll and sprint speeds for
 * the player, measured against the player speed of 0.1. The overloads that take user override
 * lines consult them first. After that come the MEASURED table of fixed speeds, a FNAF fallback,
 * and finally the squared attribute scaled by a per-mob AI factor from the static tables. Every
 * result ends in clampSpeed. Further helpers scale a speed for ability flags, carried load and
 * dragon render size or height. The tables are built once in the static block and exposed only as
 * unmodifiable maps.
 */
package morph;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MorphSpeedPolicy
{
    /**
     * Baseline that every ratio here is taken against; speedPercent and multiplier divide by it,
     * and non-positive inputs fall back to it.
     */
    public static final double PLAYER_SPEED = 0.1D;

    /**
     * An attribute at or above this value, with 1e-9 of slack, is treated as carrying no usable
     * speed, and the morph moves at CRAWL_SPEED.
     */
    public static final double VANILLA_UNSET_SPEED = 0.7D;

    public static final double TURTLE_LAND_SPEED = 0.08375D;

    /**
     * Bounds that clampSpeed applies to every walk, stroll and sprint result.
     */
    public static final double MIN_SPEED = 0.02D;
    public static final double MAX_SPEED = 0.25D;

    public static final double MAX_MULT = 2.0D;

    /**
     * A tighter ceiling used only by finalWalkSpeed.
     */
    public static final double MAX_WALK_SPEED = 0.2D;

    public static final double CRAWL_SPEED = 0.05D;

    public static final double TURTLE_REAL_SPEED = 0.0209375D;

    public static final double G_MAX = 3.0D;

    public static final double SPRINT_ATTRIBUTE_BOOST = 0.3D;

    public static final double SPRINT_MIN_FACTOR = 1.3D;

    /**
     * Upper limit for both the dragon size factor and the dragon height factor, whatever maxFactor
     * is passed.
     */
    public static final double MAX_SPRINT_MULT = 2.5D;

    public static final double MAX_SPRINT_SPEED = 0.25D;

    /**
     * Render sizes at which dragonSizeFactor returns 1.0 and its full cap; sizes outside this
     * range are clamped to it.
     */
    public static final double DRAGON_MIN_RENDER_SIZE = 1.0D;

    public static final double DRAGON_ADULT_RENDER_SIZE = 30.0D;

    /**
     * dragonHeightFactor divides by this value, so a morph no taller than a player gets a factor
     * of 1.
     */
    public static final double PLAYER_HEIGHT = 1.8D;

    /**
     * Multipliers on the squared attribute for mobs listed here; aiWalkFactor reads this table
     * before the modded one.
     */
    private static final Map<String, Double> AI_WALK_FACTOR;

    /**
     * Lower factors used for stroll speed; any id missing from this table strolls at factor 1.
     */
    private static final Map<String, Double> AI_STROLL_FACTOR;

    /**
     * A key ending in ":*" applies to its whole namespace when no exact key matches.
     */
    private static final Map<String, Double> MODDED_WALK_FACTOR;

    /**
     * Fixed speeds that bypass the attribute entirely; the turtle gets its own value and every
     * other listed id gets CRAWL_SPEED.
     */
    private static final Map<String, Double> MEASURED;

    static
    {
        Map<String, Double> aiWalk = new LinkedHashMap<>();
        aiWalk.put("minecraft:cow", 2.00D);
        aiWalk.put("minecraft:trader_llama", 2.00D);
        aiWalk.put("minecraft:panda", 2.00D);
        aiWalk.put("minecraft:strider", 1.65D);
        aiWalk.put("minecraft:cat", 1.50D);
        aiWalk.put("minecraft:chicken", 1.40D);
        aiWalk.put("minecraft:ocelot", 1.33D);
        aiWalk.put("minecraft:pig", 1.25D);
        aiWalk.put("minecraft:sheep", 1.25D);
        aiWalk.put("minecraft:parrot", 1.25D);
        aiWalk.put("minecraft:fox", 1.25D);
        aiWalk.put("minecraft:polar_bear", 1.25D);
        aiWalk.put("minecraft:llama", 1.25D);
        aiWalk.put("minecraft:bee", 1.25D);
        aiWalk.put("minecraft:horse", 1.25D);
        aiWalk.put("minecraft:donkey", 1.25D);
        aiWalk.put("minecraft:mule", 1.25D);
        aiWalk.put("minecraft:skeleton_horse", 1.25D);
        aiWalk.put("minecraft:zombie_horse", 1.25D);
        aiWalk.put("minecraft:camel", 1.25D);
        aiWalk.put("minecraft:skeleton", 1.20D);
        aiWalk.put("minecraft:stray", 1.20D);
        aiWalk.put("minecraft:wither_skeleton", 1.20D);
        AI_WALK_FACTOR = Collections.unmodifiableMap(aiWalk);

        Map<String, Double> aiStroll = new LinkedHashMap<>();
        aiStroll.put("minecraft:cat", 0.8D);
        aiStroll.put("minecraft:ocelot", 0.8D);
        aiStroll.put("minecraft:llama", 0.7D);
        aiStroll.put("minecraft:trader_llama", 0.7D);
        aiStroll.put("minecraft:horse", 0.7D);
        aiStroll.put("minecraft:donkey", 0.7D);
        aiStroll.put("minecraft:mule", 0.7D);
        aiStroll.put("minecraft:skeleton_horse", 0.7D);
        aiStroll.put("minecraft:zombie_horse", 0.7D);
        aiStroll.put("minecraft:pillager", 0.6D);
        aiStroll.put("minecraft:vindicator", 0.6D);
        aiStroll.put("minecraft:evoker", 0.6D);
        aiStroll.put("minecraft:illusioner", 0.6D);
        aiStroll.put("minecraft:witch", 0.6D);
        aiStroll.put("minecraft:ravager", 0.4D);
        AI_STROLL_FACTOR = Collections.unmodifiableMap(aiStroll);

        Map<String, Double> modded = new LinkedHashMap<>();
        modded.put("dragonsofberk:*", 1.10D);
        modded.put("dragonsofberk:speed_stinger", 1.40D);
        modded.put("dragonsofberk:speed_stinger_leader", 1.40D);
        modded.put("iceandfire:fire_dragon", 1.50D);
        modded.put("iceandfire:ice_dragon", 1.50D);
        modded.put("iceandfire:lightning_dragon", 1.50D);
        MODDED_WALK_FACTOR = Collections.unmodifiableMap(modded);

        Map<String, Double> measured = new LinkedHashMap<>();

        measured.put("minecraft:turtle", TURTLE_REAL_SPEED);

        for (String id : new String[]{
                "minecraft:squid", "minecraft:glow_squid", "minecraft:cod", "minecraft:salmon",
                "minecraft:tropical_fish", "minecraft:pufferfish", "minecraft:dolphin", "minecraft:axolotl",
                "minecraft:tadpole", "minecraft:frog", "minecraft:bat", "minecraft:ghast",
                "minecraft:shulker", "minecraft:vex", "minecraft:guardian", "minecraft:elder_guardian",
                "minecraft:ender_dragon"})
            measured.put(id, CRAWL_SPEED);

        MEASURED = Collections.unmodifiableMap(measured);
    }

    /**
     * Checks the vanilla table, then an exact modded key, then the namespace wildcard. For
     * example, "dragonsofberk:speed_stinger" gets 1.40 from its exact key, while any other
     * dragonsofberk id gets 1.10 from "dragonsofberk:*". Null, blank or unknown ids give 1.0.
     */
    public static double aiWalkFactor(String morphId)
    {
        if (morphId == null)
            return 1.0D;

        String id = morphId.trim().toLowerCase(Locale.ROOT);

        if (id.isEmpty())
            return 1.0D;

        Double exact = AI_WALK_FACTOR.get(id);

        if (exact != null)
            return exact;

        exact = MODDED_WALK_FACTOR.get(id);

        if (exact != null)
            return exact;

        int colon = id.indexOf(':');

        if (colon > 0)
        {
            Double wildcard = MODDED_WALK_FACTOR.get(id.substring(0, colon) + ":*");

            if (wildcard != null)
                return wildcard;
        }

        return 1.0D;
    }

    public static double aiStrollFactor(String morphId)
    {
        if (morphId == null)
            return 1.0D;

        String id = morphId.trim().toLowerCase(Locale.ROOT);

        if (id.isEmpty())
            return 1.0D;

        Double exact = AI_STROLL_FACTOR.get(id);

        return exact != null ? exact : 1.0D;
    }

    public static Map<String, Double> strollWalkFactors()
    {
        return AI_STROLL_FACTOR;
    }

    public static Map<String, Double> moddedWalkFactors()
    {
        return MODDED_WALK_FACTOR;
    }

    /**
     * Squares the attribute and multiplies by the factor: a raw 0.25 with the cow's 2.0 gives
     * 0.0625 × 2 = 0.125. A non-positive or NaN attribute returns PLAYER_SPEED, and a non-positive
     * or NaN factor counts as 1.
     */
    public static double realLandSpeed(double rawAttribute, double aiFactor)
    {
        if (Double.isNaN(rawAttribute) || rawAttribute <= 0.0D)
            return PLAYER_SPEED;

        double factor = (Double.isNaN(aiFactor) || aiFactor <= 0.0D) ? 1.0D : aiFactor;

        return rawAttribute * rawAttribute * factor;
    }

    private MorphSpeedPolicy() {}

    public static double effectiveWalkSpeed(String morphId, double rawAttribute)
    {
        return effectiveWalkSpeed(morphId, rawAttribute, aiWalkFactor(morphId));
    }

    /**
     * The order of checks matters. A MEASURED entry wins even over a large attribute, and the FNAF
     * static speed applies only when the attribute is zero or less. An attribute of 0.7 or more is
     * read as unset before the squaring formula is tried, so a raw 0.7 gives 0.05 rather than
     * 0.49.
     */
    public static double effectiveWalkSpeed(String morphId, double rawAttribute, double aiFactor)
    {
        String id = morphId == null ? "" : morphId.trim().toLowerCase(Locale.ROOT);

        Double measured = MEASURED.get(id);

        if (measured != null)
            return clampSpeed(measured);

        if (rawAttribute <= 0.0D && FnafMorphPolicy.isFnaf(namespaceOf(id)))
            return clampSpeed(FnafMorphPolicy.STATIC_SPEED);

        if (rawAttribute >= VANILLA_UNSET_SPEED - 1.0e-9)
            return clampSpeed(CRAWL_SPEED);

        return clampSpeed(realLandSpeed(rawAttribute, aiFactor));
    }

    /**
     * Returns null for any id outside the minecraft namespace without consulting the table.
     */
    public static Double overrideFor(String morphId)
    {
        if (morphId == null)
            return null;

        String id = morphId.trim().toLowerCase(Locale.ROOT);

        if (!id.startsWith("minecraft:"))
            return null;

        return MEASURED.get(id);
    }

    public static Map<String, Double> aiWalkFactors()
    {
        return AI_WALK_FACTOR;
    }

    private static String namespaceOf(String id)
    {
        int colon = id == null ? -1 : id.indexOf(':');

        return colon > 0 ? id.substring(0, colon) : "";
    }

    /**
     * A non-positive or NaN speed falls back to 0.1; any other value is limited to 0.02–0.25, so
     * 0.3 becomes 0.25 and 0.01 becomes 0.02.
     */
    public static double clampSpeed(double value)
    {
        if (Double.isNaN(value) || value <= 0.0D)
            return PLAYER_SPEED;

        return Math.max(MIN_SPEED, Math.min(MAX_SPEED, value));
    }

    public static double multiplier(double speed)
    {
        return speed / PLAYER_SPEED;
    }

    public static Map<String, Double> overrides()
    {
        return MEASURED;
    }

    /**
     * The flags are checked in order, so slow beats fast and fast beats veryFast when several are
     * set.
     */
    public static double speedAbilityMultiplier(boolean slow, boolean fast, boolean veryFast)
    {
        if (slow)
            return 0.7D;
        if (fast)
            return 1.4D;
        if (veryFast)
            return 1.8D;
        return 1.0D;
    }

    /**
     * Each non-positive or NaN input is replaced by its fallback before multiplying. For example,
     * 0.125 × 1.4 × 1 × 1 = 0.175, while 0.15 × 1.8 = 0.27 is capped at 0.2.
     */
    public static double finalWalkSpeed(double morphBase, double abilityMult,
                                        double cobbleMult, double carryFactor)
    {
        double base = sane(morphBase, PLAYER_SPEED);
        double product = base * sane(abilityMult, 1.0) * sane(cobbleMult, 1.0)
                * sane(carryFactor, 1.0);

        if (Double.isNaN(product) || product <= 0.0D)
            return PLAYER_SPEED;

        return Math.max(MIN_SPEED, Math.min(MAX_WALK_SPEED, product));
    }

    private static double sane(double value, double fallback)
    {
        return Double.isNaN(value) || value <= 0.0D ? fallback : value;
    }

    /**
     * Scans "id=value" lines and skips blanks, # comments, lines without a key or value, and
     * unparsable or NaN numbers. A later matching line replaces an earlier one. An exact id match
     * is returned in preference to a "namespace:*" line, wherever either appears in the list, and
     * null means no line applied.
     */
    public static Double userOverride(String morphId, List<? extends String> overrides)
    {
        if (overrides == null || overrides.isEmpty())
            return null;

        String id = morphId == null ? "" : morphId.trim().toLowerCase(Locale.ROOT);

        if (id.isEmpty())
            return null;

        int colon = id.indexOf(':');
        String nsKey = colon > 0 ? id.substring(0, colon) + ":*" : null;

        Double exact = null;
        Double wildcard = null;

        for (String raw : overrides)
        {
            if (raw == null)
                continue;

            String entry = raw.trim();

            if (entry.isEmpty() || entry.startsWith("#"))
                continue;

            int eq = entry.indexOf('=');

            if (eq <= 0 || eq == entry.length() - 1)
                continue;

            String key = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            double value;

            try
            {
                value = Double.parseDouble(entry.substring(eq + 1).trim());
            }
            catch (NumberFormatException e)
            {
                continue;
            }

            // Infinity passes this check; the callers' clampSpeed later caps it at MAX_SPEED,
            // while a value of 0 becomes PLAYER_SPEED.
            if (Double.isNaN(value))
                continue;

            if (key.equals(id))
                exact = value;
            else if (nsKey != null && key.equals(nsKey))
                wildcard = value;
        }

        return exact != null ? exact : wildcard;
    }

    public static double effectiveWalkSpeed(String morphId, double rawAttribute,
                                            List<? extends String> userOverrides)
    {
        Double user = userOverride(morphId, userOverrides);

        if (user != null)
            return clampSpeed(user.doubleValue());

        return effectiveWalkSpeed(morphId, rawAttribute);
    }

    public static double walkingSpeed(String morphId, double rawAttribute)
    {
        return clampSpeed(effectiveWalkSpeed(morphId, rawAttribute, aiWalkFactor(morphId)));
    }

    public static double strollSpeed(String morphId, double rawAttribute)
    {
        return clampSpeed(effectiveWalkSpeed(morphId, rawAttribute, aiStrollFactor(morphId)));
    }

    public static double walkingSpeed(String morphId, double rawAttribute,
                                      List<? extends String> userOverrides)
    {
        Double user = userOverride(morphId, userOverrides);

        if (user != null)
            return clampSpeed(user.doubleValue());

        return walkingSpeed(morphId, rawAttribute);
    }

    /**
     * The result is at least 1.3 times the walking speed before clamping: a walk of 0.125 gives
     * 0.1625, and a walk of 0.2 gives 0.26, which is clamped to 0.25.
     */
    public static double sprintingSpeed(String morphId, double rawAttribute)
    {
        double walk = walkingSpeed(morphId, rawAttribute);
        double flee = effectiveWalkSpeed(morphId, rawAttribute);

        return clampSpeed(Math.max(flee, walk * SPRINT_MIN_FACTOR));
    }

    public static double sprintingSpeed(String morphId, double rawAttribute,
                                        List<? extends String> userOverrides)
    {
        Double user = userOverride(morphId, userOverrides);

        if (user != null)
            return clampSpeed(user.doubleValue());

        return sprintingSpeed(morphId, rawAttribute);
    }

    /**
     * Rounds to the nearest whole percent of player speed, so 0.125 reads as 125; a non-positive
     * or NaN speed reads as 100.
     */
    public static int speedPercent(double speed)
    {
        if (Double.isNaN(speed) || speed <= 0.0D)
            return 100;

        return (int) Math.round(speed / PLAYER_SPEED * 100.0D);
    }

    /**
     * Interpolates linearly from 1.0 at render size 1 up to the cap at size 30, with the cap held
     * between 1 and 2.5. For example, size 15.5 with maxFactor 2 gives t = 0.5 and a factor of
     * 1.5. A cap of 1 or less, within 1e-9, returns 1 whatever the size.
     */
    public static double dragonSizeFactor(double renderSize, double maxFactor)
    {
        if (Double.isNaN(renderSize))
            return 1.0D;

        double cap = (Double.isNaN(maxFactor) || maxFactor < 1.0D) ? 1.0D : maxFactor;

        cap = Math.min(cap, MAX_SPRINT_MULT);

        if (cap <= 1.0D + 1.0e-9)
            return 1.0D;

        double span = DRAGON_ADULT_RENDER_SIZE - DRAGON_MIN_RENDER_SIZE;

        if (span <= 0.0D)
            return cap;

        double t = (renderSize - DRAGON_MIN_RENDER_SIZE) / span;

        t = Math.max(0.0D, Math.min(1.0D, t));

        return 1.0D + t * (cap - 1.0D);
    }

    /**
     * A non-positive or NaN speed is returned unchanged rather than clamped; any other product
     * goes through clampSpeed.
     */
    public static double applyDragonSize(double speed, double factor)
    {
        if (Double.isNaN(speed) || speed <= 0.0D)
            return speed;

        double f = (Double.isNaN(factor) || factor <= 0.0D) ? 1.0D : factor;

        return clampSpeed(speed * f);
    }

    /**
     * Uses height divided by 1.8, clamped between 1 and the cap. For example, height 3.6 with
     * maxFactor 3 gives a ratio of 2, which is inside the 2.5 cap, so the factor is 2.
     */
    public static double dragonHeightFactor(double height, double maxFactor)
    {
        if (Double.isNaN(height) || height <= 0.0D)
            return 1.0D;

        double cap = (Double.isNaN(maxFactor) || maxFactor < 1.0D) ? 1.0D : maxFactor;

        cap = Math.min(cap, MAX_SPRINT_MULT);

        if (cap <= 1.0D + 1.0e-9)
            return 1.0D;

        double ratio = height / PLAYER_HEIGHT;

        return Math.max(1.0D, Math.min(cap, ratio));
    }
}

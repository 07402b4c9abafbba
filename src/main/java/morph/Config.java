/*
 * Builds one ForgeConfigSpec from a single shared builder while the class initializes: each public
 * static field is a value handle, defined in textual order, and a pop().push(name) before the
 * first field of each group switches to the next TOML table. SPEC is built last, once every table
 * is closed. Other code reads settings through the handles' get(), either directly or through
 * getCurrentMode and isMobDisabled, and save() writes changed values back through the spec. List
 * settings hold raw strings such as "id=value" that are checked here only for being strings, so
 * their syntax is not parsed in this class.
 */
package morph;

import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's COMMON config ({@code config/morphsofpkg-common.toml}), registered in
 * MorphosofThePKGMod. It is read on both sides, each from its own file, and is not synced. One
 * field per value, grouped in the sections of the file.
 */
public final class Config {

    /**
     * Shared by every definition below. Static initializers run top to bottom, so this must stay
     * above all value fields, or the chained calls would run on a null builder. Each group opens
     * with pop().push(name), which closes the previous table and opens the next; the first group
     * uses push alone, and SPEC pops the last.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /** Accepts only strings as list entries. */
    private static boolean isString(Object o) {
        // Element validator for every defineList here. instanceof is false for null, so a null
        // element never passes, and non-string elements such as numbers or tables fail too.
        // Nothing about an entry's format is checked, so "cow=maybe" passes as readily as
        // "minecraft:cow=true".
        return o instanceof String;
    }

    // ==================== GENERAL ====================
    public static final ForgeConfigSpec.EnumValue<MorphMode> MODE = BUILDER.push("general")
            .comment("CLASSIC: kill a mob to unlock its morph, the morph takes the mob's attributes.",
                    "COSMETIC: kills unlock nothing and attributes stay at the player's defaults.")
            .defineEnum("mode", MorphMode.CLASSIC);
    /**
     * Lives in the [general] table opened by the push on MODE, so its TOML path is
     * general.disabledMobs. isMobDisabled reads it and normalizes case and the bare-path form;
     * entries match whole ids only, with no wildcard form.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DISABLED_MOBS = BUILDER
            .comment("Mob ids that can never be unlocked, morphed into or absorbed (\"minecraft:wither\"; a bare path means minecraft:).")
            .defineList("disabledMobs", List.of(), Config::isString);
    /**
     * Covers logging out and back in only; respawning is governed separately by keepMorphOnDeath
     * in the [death] table.
     */
    public static final ForgeConfigSpec.BooleanValue KEEP_MORPH_ON_RELOG = BUILDER
            .comment("Keep the worn morph when logging out and back in.")
            .define("keepMorphOnRelog", true);
    public static final ForgeConfigSpec.BooleanValue ONLINE_PLAYER_LOOKUP = BUILDER
            .comment("Look up player profiles (and skins) online for player morphs; off builds an offline profile.")
            .define("onlinePlayerLookup", true);
    public static final ForgeConfigSpec.BooleanValue BIG_MORPH_REACH = BUILDER
            .comment("Bigger morphs reach further.")
            .define("bigMorphReach", true);
    public static final ForgeConfigSpec.BooleanValue EYE_ON_HEAD = BUILDER
            .comment("Move the camera forward onto the head of long-bodied morphs (dragons).")
            .define("eyeOnHead", true);
    /**
     * A plain on/off switch with no tuning value of its own; hitboxDebug in [debug] logs the
     * fitting it controls.
     */
    public static final ForgeConfigSpec.BooleanValue CLIP_FIT = BUILDER
            .comment("Squeeze big morph hitboxes to fit through tight spaces.")
            .define("clipFit", true);
    public static final ForgeConfigSpec.BooleanValue MORPH_NECK = BUILDER
            .comment("Let the morph's head turn apart from its body, up to morphNeckLimitDeg.")
            .define("morphNeck", true);
    /**
     * Only meaningful while morphNeck is true. The range 5 to 180 means a head cannot be locked
     * straight through this value; turning morphNeck off is the way to do that. A file value of 0
     * or 200 fails the range check and is corrected on load.
     */
    public static final ForgeConfigSpec.IntValue MORPH_NECK_LIMIT_DEG = BUILDER
            .comment("How far the head may turn from the body, in degrees.")
            .defineInRange("morphNeckLimitDeg", 75, 5, 180);
    public static final ForgeConfigSpec.BooleanValue AMBIENT_SOUND_LOOP = BUILDER
            .comment("Play the morph's ambient sound now and then while morphed.")
            .define("ambientSoundLoop", true);
    /**
     * Acts as the default for every mob that has no entry in sleepAllowedPerMob; per its file
     * text, phantom, fire and hostile morphs still need such an entry.
     */
    public static final ForgeConfigSpec.BooleanValue SLEEP_ALLOWED = BUILDER
            .comment("Morphs may sleep in beds by default (phantom, fire and hostile morphs still need an explicit allow).")
            .define("sleepAllowed", true);
    /**
     * Example entries: "minecraft:cow" and "minecraft:cow=true" both allow, "minecraft:cow=false"
     * denies. The string validator lets a malformed entry through unchanged, so how such an entry
     * is treated depends on the code that reads this list.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SLEEP_ALLOWED_PER_MOB = BUILDER
            .comment("Per-mob sleep rules: \"id\" or \"id=true\" allows, \"id=false\" denies.")
            .defineList("sleepAllowedPerMob", List.of(), Config::isString);
    /**
     * defineInList compares the stored string by equality against exactly off, hostile and all, so
     * a differently cased value such as "ALL" fails the check when the file is loaded and is
     * corrected, like any unknown word.
     */
    public static final ForgeConfigSpec.ConfigValue<String> HOSTILE_MODE = BUILDER
            .comment("Which mobs leave a morphed player alone: off (none), hostile (hostile mobs, while the morph is hostile), all (every mob).")
            .defineInList("hostileMode", "hostile", List.of("off", "hostile", "all"));

    // ==================== SPEED ====================
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> SPEED_OVERRIDES = BUILDER.pop().push("speed")
            .comment("Walking speed per morph: \"id=speed\" (player walking speed is 0.1).")
            .defineList("speedOverrides", List.of(), Config::isString);
    /**
     * In the [speed] table opened on speedOverrides above. Like speedOverrides, entries are only
     * checked for being strings, so "minecraft:cow=2.5" and "minecraft:cow=fast" both survive
     * loading; numbers are parsed where the list is read.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ATTACK_SPEED_OVERRIDES = BUILDER
            .comment("Attack speed per morph: \"id=attacksPerSecond\"; added to the built-in table.")
            .defineList("attackSpeedOverrides", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue DRAGON_SIZE_SPEED = BUILDER
            .comment("Dragons move faster the bigger they are.")
            .define("dragonSizeSpeed", true);
    /**
     * Only has an effect while dragonSizeSpeed is on. The range keeps the stored factor between
     * 1.0 and 2.5, so the file cannot set a value below 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue DRAGON_SIZE_SPEED_MAX = BUILDER
            .comment("Largest speed factor a full-size dragon reaches.")
            .defineInRange("dragonSizeSpeedMax", 2.0, 1.0, 2.5);

    // ==================== DEATH ====================
    public static final ForgeConfigSpec.BooleanValue KEEP_MORPH_ON_DEATH = BUILDER.pop().push("death")
            .comment("Keep the worn morph after death.")
            .define("keepMorphOnDeath", false);
    /**
     * In the [death] table. Independent of keepMorphOnDeath: one concerns the worn morph, this one
     * the whole unlocked set.
     */
    public static final ForgeConfigSpec.BooleanValue LOSE_MORPHS_ON_DEATH = BUILDER
            .comment("Lose every unlocked morph on death.")
            .define("loseMorphsOnDeath", false);
    /**
     * Only consulted when loseMorphsOnDeath is true; with the defaults (false, true) nothing is
     * wiped, so this flag has no visible effect until the other is switched on.
     */
    public static final ForgeConfigSpec.BooleanValue KEEP_FAVORITES_ON_DEATH = BUILDER
            .comment("Keep favourites when loseMorphsOnDeath wipes the morphs.")
            .define("keepFavoritesOnDeath", true);
    /**
     * Covers both the biomass amount and the upgrades whose prices sit in the [biomass] table.
     */
    public static final ForgeConfigSpec.BooleanValue LOSE_BIOMASS_ON_DEATH = BUILDER
            .comment("Reset biomass and biomass upgrades on death.")
            .define("loseBiomassOnDeath", false);

    // ==================== SHIFTER ====================
    public static final ForgeConfigSpec.BooleanValue SHIFTER_ONLY = BUILDER.pop().push("shifter")
            .comment("Only genetic shifters may morph freely (multiplayer).")
            .define("shifterOnly", false);
    /**
     * Kept apart from shifterOnly so multiplayer and singleplayer worlds can differ; the spec does
     * not decide which of the two applies.
     */
    public static final ForgeConfigSpec.BooleanValue SHIFTER_ONLY_SINGLEPLAYER = BUILDER
            .comment("Same as shifterOnly, for singleplayer worlds.")
            .define("shifterOnlySingleplayer", false);
    public static final ForgeConfigSpec.BooleanValue SHIFTER_RANDOM_ON_JOIN = BUILDER
            .comment("Roll undecided players into shifters when they join.")
            .define("shifterRandomOnJoin", true);
    /**
     * A probability stored in 0.0 to 1.0; the default 0.25 corresponds to roughly one join roll in
     * four. Only used while shifterRandomOnJoin is true.
     */
    public static final ForgeConfigSpec.DoubleValue SHIFTER_RANDOM_CHANCE = BUILDER
            .comment("Chance of a join roll making the player a shifter.")
            .defineInRange("shifterRandomChance", 0.25, 0.0, 1.0);

    // ==================== SOUL BELT ====================
    public static final ForgeConfigSpec.BooleanValue SOUL_BELT_REQUIRED = BUILDER.pop().push("soul")
            .comment("Morphing needs a worn Soul Belt.")
            .define("soulBeltRequired", false);
    /**
     * In the [soul] table. The lower bound 1 means the file cannot set a cap of zero souls.
     */
    public static final ForgeConfigSpec.IntValue SOUL_CAP = BUILDER
            .comment("How many souls a player can hold.")
            .defineInRange("soulCap", 10, 1, 1000);
    public static final ForgeConfigSpec.BooleanValue BELT_AMBIENT_SOUNDS = BUILDER
            .comment("The worn belt plays ambient sounds now and then.")
            .define("beltAmbientSounds", true);
    /**
     * Checked alone against 10 to 3600, as is beltAmbientMaxSeconds; the spec does not require min
     * to be at most max, so a file may hold 300 here and 120 there.
     */
    public static final ForgeConfigSpec.IntValue BELT_AMBIENT_MIN_SECONDS = BUILDER
            .comment("Shortest gap between belt ambient sounds, in seconds.")
            .defineInRange("beltAmbientMinSeconds", 45, 10, 3600);
    public static final ForgeConfigSpec.IntValue BELT_AMBIENT_MAX_SECONDS = BUILDER
            .comment("Longest gap between belt ambient sounds, in seconds.")
            .defineInRange("beltAmbientMaxSeconds", 120, 10, 3600);

    // ==================== ABSORPTION ====================
    public static final ForgeConfigSpec.BooleanValue ABSORPTION_ENABLED = BUILDER.pop().push("absorption")
            .comment("Play the absorption scene when a kill adds a morph.")
            .define("absorptionEnabled", true);
    /**
     * In [absorption]. Unlike most ranges here, 0 is a meaningful value that switches the distance
     * check off rather than making every victim dissolve in place.
     */
    public static final ForgeConfigSpec.DoubleValue ABSORPTION_MAX_DISTANCE = BUILDER
            .comment("Victims further away than this dissolve in place instead of being drawn in; 0 turns the check off.")
            .defineInRange("absorptionMaxDistance", 16.0, 0.0, 256.0);
    /**
     * The 0 to 4 range matches the five style numbers used by transformStyleDefault, as its file
     * text lists them.
     */
    public static final ForgeConfigSpec.IntValue ABSORPTION_STYLE_DEFAULT = BUILDER
            .comment("Absorption style used when a player picked none (0-4).")
            .defineInRange("absorptionStyleDefault", 0, 0, 4);

    // ==================== BIOMASS ====================
    public static final ForgeConfigSpec.IntValue BIOMASS_CAPACITY_COST = BUILDER.pop().push("biomass")
            .comment("Biomass cost of a capacity upgrade.")
            .defineInRange("biomassCapacityCost", 100, 0, 1000000);
    /**
     * In the [biomass] table, opened on biomassCapacityCost above. All three costs share the range
     * 0 to 1,000,000; a 0 makes that upgrade cost nothing.
     */
    public static final ForgeConfigSpec.IntValue BIOMASS_ABSORPTION_COST = BUILDER
            .comment("Biomass cost of an absorption upgrade.")
            .defineInRange("biomassAbsorptionCost", 150, 0, 1000000);
    public static final ForgeConfigSpec.IntValue BIOMASS_REGEN_COST = BUILDER
            .comment("Biomass cost of a regeneration upgrade.")
            .defineInRange("biomassRegenCost", 200, 0, 1000000);

    // ==================== TRANSFORM STYLE ====================
    public static final ForgeConfigSpec.IntValue TRANSFORM_STYLE_DEFAULT = BUILDER.pop().push("transform")
            .comment("Transformation style used when a player picked none: 0 glitch, 1 mutation, 2 shadow, 3 aura, 4 overcharge.")
            .defineInRange("transformStyleDefault", 0, 0, 4);
    /**
     * In [transform]. The five enable flags follow the numbering of transformStyleDefault: glitch
     * 0, mutation 1, shadow 2, aura 3, overcharge 4. The spec does not link the two, so the
     * default may name a style whose flag is false.
     */
    public static final ForgeConfigSpec.BooleanValue TRANSFORM_STYLE_GLITCH_ENABLED = BUILDER
            .comment("Players may pick the glitch transformation style.")
            .define("transformStyleGlitchEnabled", true);
    public static final ForgeConfigSpec.BooleanValue TRANSFORM_STYLE_MUTATION_ENABLED = BUILDER
            .comment("Players may pick the mutation transformation style.")
            .define("transformStyleMutationEnabled", true);
    public static final ForgeConfigSpec.BooleanValue TRANSFORM_STYLE_SHADOW_ENABLED = BUILDER
            .comment("Players may pick the shadow transformation style.")
            .define("transformStyleShadowEnabled", true);
    public static final ForgeConfigSpec.BooleanValue TRANSFORM_STYLE_AURA_ENABLED = BUILDER
            .comment("Players may pick the aura transformation style.")
            .define("transformStyleAuraEnabled", true);
    public static final ForgeConfigSpec.BooleanValue TRANSFORM_STYLE_OVERCHARGE_ENABLED = BUILDER
            .comment("Players may pick the overcharge transformation style.")
            .define("transformStyleOverchargeEnabled", true);

    // ==================== RULES ====================
    public static final ForgeConfigSpec.BooleanValue RULES_ENABLED = BUILDER.pop().push("rules")
            .comment("Apply the morph restrictions (crafting, item use, flight, ...).")
            .define("rulesEnabled", true);
    /**
     * In the [rules] table. Only relevant while rulesEnabled is true.
     */
    public static final ForgeConfigSpec.BooleanValue RULES_PLAYER_OVERRIDES = BUILDER
            .comment("Players may set their own rules on top of these.")
            .define("rulesPlayerOverrides", true);
    /**
     * Kinds are written in lowercase from the listed set. The string validator also accepts
     * unknown words such as "swimming", which survive loading unchanged.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> RESTRICTION_DEFAULTS = BUILDER
            .comment("Restriction kinds applied to every morph: crafting, item_use, block_interact, block_break, entity_interact, flight, abilities.")
            .defineList("restrictionDefaults", List.of(), Config::isString);
    /**
     * Tracing the syntax: "minecraft:wolf=+crafting,-flight" restricts crafting and allows flight
     * for wolves, and "minecraft:wolf=item_use" restricts item use, since a bare kind counts as +.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> RESTRICTIONS_PER_MOB = BUILDER
            .comment("Per-mob restrictions: \"id=+kind,-kind\" (+ or bare restricts, - allows).")
            .defineList("restrictionsPerMob", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue ANATOMY_RESTRICTIONS = BUILDER
            .comment("Morphs without hands cannot do what needs hands.")
            .define("anatomyRestrictions", true);
    /**
     * Entries may be a full id such as "minecraft:cow", a bare path or a whole namespace; only
     * applies while anatomyRestrictions is true.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HANDLESS_MOBS = BUILDER
            .comment("More morphs without hands (id, path or namespace).")
            .defineList("handlessMobs", List.of(), Config::isString);
    /**
     * Takes precedence over handlessMobs and the built-in list, so a mob named in both lists
     * counts as handed.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HANDED_MOBS = BUILDER
            .comment("Morphs that have hands after all (wins over handlessMobs and the built-in list).")
            .defineList("handedMobs", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue HAND_VISIBLE = BUILDER
            .comment("Show the morph's hand in first person.")
            .define("handVisible", true);
    /**
     * Example: "minecraft:cow=false" hides the hand for cow morphs even while handVisible is true.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HAND_VISIBLE_PER_MOB = BUILDER
            .comment("Per-mob hand visibility: \"id=true\" or \"id=false\".")
            .defineList("handVisiblePerMob", List.of(), Config::isString);

    // ==================== TRAITS ====================
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FIRE_IMMUNE_EXTRA = BUILDER.pop().push("traits")
            .comment("Morph ids that are fire immune although their mob is not.")
            .defineList("fireImmuneExtra", List.of(), Config::isString);
    /**
     * In the [traits] table. Takes precedence, so an id in both fireImmuneExtra and this list is
     * not fire immune.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> FIRE_IMMUNE_NEVER = BUILDER
            .comment("Morph ids that are never fire immune (wins over fireImmuneExtra).")
            .defineList("fireImmuneNever", List.of(), Config::isString);
    /**
     * Example: "minecraft:blaze=fire_immunity,night_vision" grants both traits to the blaze morph.
     * Trait names outside the listed six still pass the string validator.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INNATE_TRAITS = BUILDER
            .comment("Traits given to a morph: \"id=trait,trait\". Traits: fire_immunity, drown_immunity, water_breather, night_vision, warden_sniffing, web_walker.")
            .defineList("innateTraits", List.of(), Config::isString);
    /**
     * Example: "minecraft:blaze=night_vision" removes that one trait, while a bare
     * "minecraft:blaze" removes all innate traits from that morph.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> INNATE_TRAITS_NEVER = BUILDER
            .comment("Innate traits taken away again: \"id=trait,trait\", or a bare id for all of them.")
            .defineList("innateTraitsNever", List.of(), Config::isString);
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WEB_WALK_EXTRA = BUILDER
            .comment("Morph ids that walk through cobwebs besides the spider family.")
            .defineList("webWalkExtra", List.of(), Config::isString);

    // ==================== MOUNT ====================
    public static final ForgeConfigSpec.BooleanValue MOUNT_MORPH = BUILDER.pop().push("mount")
            .comment("Other players may ride a rideable morph.")
            .define("mountMorph", true);
    /**
     * In the [mount] table. Covers the reverse direction of mountMorph: the morphed player rides,
     * rather than being ridden.
     */
    public static final ForgeConfigSpec.BooleanValue MOUNT_RIDEABLE = BUILDER
            .comment("A morphed player may ride mobs that can be ridden.")
            .define("mountRideable", true);
    /**
     * Adds to the mobs that already count as rideable rather than replacing them.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MOUNT_EXTRA_RIDEABLE = BUILDER
            .comment("More mob ids that count as rideable.")
            .defineList("mountExtraRideable", List.of(), Config::isString);

    // ==================== CARRY ====================
    public static final ForgeConfigSpec.BooleanValue CARRY_SINGLE_TARGET = BUILDER.pop().push("carry")
            .comment("Carry at most one mob at a time.")
            .define("carrySingleTarget", true);
    /**
     * In the [carry] table. With the defaults, a dragon gets 2 here plus carryCapacityAdultBonus
     * 4, for 6 mobs once the full bonus applies.
     */
    public static final ForgeConfigSpec.IntValue CARRY_CAPACITY_BASE = BUILDER
            .comment("Mobs a young dragon can carry.")
            .defineInRange("carryCapacityBase", 2, 1, 16);
    public static final ForgeConfigSpec.IntValue CARRY_CAPACITY_ADULT_BONUS = BUILDER
            .comment("Extra mobs a dragon can carry once it reaches carryCapacityAdultAge.")
            .defineInRange("carryCapacityAdultBonus", 4, 0, 16);
    /**
     * The range 0.4 to 4.0 keeps the age threshold above zero, so a dragon cannot qualify for the
     * full bonus at age 0.
     */
    public static final ForgeConfigSpec.DoubleValue CARRY_CAPACITY_ADULT_AGE = BUILDER
            .comment("Dragon age factor at which the full bonus applies.")
            .defineInRange("carryCapacityAdultAge", 1.0, 0.4, 4.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_MAX_SIZE_RATIO = BUILDER
            .comment("Largest prey size relative to the carrier.")
            .defineInRange("carryMaxSizeRatio", 1.5, 0.1, 10.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_MAX_DISTANCE = BUILDER
            .comment("Grab range with empty claws, in blocks.")
            .defineInRange("carryGrabMaxDistance", 3.5, 0.5, 16.0);
    /**
     * With the defaults, and ignoring carryGrabSizeScale: empty claws reach 3.5 blocks, two
     * carried mobs give 3.5 - 1.4 = 2.1, and three would give 1.4, which carryGrabRangeMin raises
     * to 1.5.
     */
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_RANGE_PER_ENTITY = BUILDER
            .comment("Grab range lost per mob already carried.")
            .defineInRange("carryGrabRangePerEntity", 0.7, 0.0, 8.0);
    /**
     * The floor can be set above carryGrabMaxDistance, since each range is checked alone; the spec
     * does not order them.
     */
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_RANGE_MIN = BUILDER
            .comment("Grab range never drops below this.")
            .defineInRange("carryGrabRangeMin", 1.5, 0.0, 16.0);
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_SIZE_SCALE = BUILDER
            .comment("Grab range grows with the carrier's size.")
            .define("carryGrabSizeScale", true);
    /**
     * At 20 ticks per second the default 10 ticks is half a second; 0 leaves no grace period at
     * all.
     */
    public static final ForgeConfigSpec.IntValue CARRY_GRAB_GRACE_TICKS = BUILDER
            .comment("Ticks after a grab during which the prey cannot slip away.")
            .defineInRange("carryGrabGraceTicks", 10, 0, 200);
    public static final ForgeConfigSpec.BooleanValue CARRY_HOLD_IN_HAND = BUILDER
            .comment("Handed carriers hold their prey in the hand.")
            .define("carryHoldInHand", true);
    /**
     * The stored range 0 to 4 is wider than the span said to be used, so values outside 0.4 to 1.6
     * load without correction.
     */
    public static final ForgeConfigSpec.DoubleValue CARRY_MOUTH_DISTANCE = BUILDER
            .comment("Scale of the distance of prey held in the mouth (0.4-1.6 used).")
            .defineInRange("carryMouthDistance", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_MOUTH_FLIGHT_STRETCH = BUILDER
            .comment("How far prey in the mouth trails ahead in fast flight (0-1 used).")
            .defineInRange("carryMouthFlightStretch", 0.25, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_SLOW_PER_ENTITY = BUILDER
            .comment("Speed lost per carried mob.")
            .defineInRange("carrySlowPerEntity", 0.12, 0.0, 1.0);
    /**
     * At 0.0 there is no lower limit on the slowdown.
     */
    public static final ForgeConfigSpec.DoubleValue CARRY_SLOW_FLOOR = BUILDER
            .comment("Carrying never slows below this speed factor.")
            .defineInRange("carrySlowFloor", 0.5, 0.0, 1.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_PUNCH_DAMAGE = BUILDER
            .comment("Damage of a punch at carried prey.")
            .defineInRange("carryPunchDamage", 4.0, 0.0, 100.0);
    /**
     * At 20 ticks per second the default shakes once a second; the minimum 1 keeps the interval
     * from being zero.
     */
    public static final ForgeConfigSpec.IntValue CARRY_SHAKE_INTERVAL = BUILDER
            .comment("Ticks between shakes that hurt the carried prey.")
            .defineInRange("carryShakeInterval", 20, 1, 1200);
    public static final ForgeConfigSpec.DoubleValue CARRY_SHAKE_DAMAGE = BUILDER
            .comment("Damage of a shake (scaled by prey size); 0 turns shake damage off.")
            .defineInRange("carryShakeDamage", 1.0, 0.0, 100.0);
    public static final ForgeConfigSpec.IntValue CARRY_SHAKE_PARTICLES = BUILDER
            .comment("Particles per carried mob on a shake; 0 turns them off.")
            .defineInRange("carryShakeParticles", 4, 0, 64);
    /**
     * The minimum of 20 ticks means prey can struggle at most about once per second, whatever the
     * file says.
     */
    public static final ForgeConfigSpec.IntValue CARRY_STRUGGLE_INTERVAL = BUILDER
            .comment("Least ticks between struggles of carried prey.")
            .defineInRange("carryStruggleInterval", 40, 20, 1200);
    public static final ForgeConfigSpec.DoubleValue CARRY_SWAY_INTENSITY = BUILDER
            .comment("How much carried prey sways.")
            .defineInRange("carrySwayIntensity", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.DoubleValue CARRY_LAG_INTENSITY = BUILDER
            .comment("How far carried prey lags behind when moving.")
            .defineInRange("carryLagIntensity", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_ANIMATIONS = BUILDER
            .comment("Play the carrier's grab animation.")
            .define("carryGrabAnimations", true);
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_SOUNDS = BUILDER
            .comment("Play a sound on grab and release.")
            .define("carryGrabSounds", true);
    /**
     * Only used while carryGrabSounds is true; up to 4.0, so values above 1.0 make the sound
     * louder than the default.
     */
    public static final ForgeConfigSpec.DoubleValue CARRY_GRAB_SOUND_VOLUME = BUILDER
            .comment("Volume of the grab sound.")
            .defineInRange("carryGrabSoundVolume", 1.0, 0.0, 4.0);
    public static final ForgeConfigSpec.BooleanValue CARRY_ROAR_SOUNDS = BUILDER
            .comment("Dragons roar when they grab.")
            .define("carryRoarSounds", true);
    public static final ForgeConfigSpec.BooleanValue CARRY_WING_SOUNDS = BUILDER
            .comment("Eagle carriers flap audibly in flight.")
            .define("carryWingSounds", true);
    /**
     * Off by default, since it writes carry geometry to the log.
     */
    public static final ForgeConfigSpec.BooleanValue CARRY_GRAB_DEBUG = BUILDER
            .comment("Log carry geometry.")
            .define("carryGrabDebug", false);

    // ==================== ENDERMAN ====================
    public static final ForgeConfigSpec.BooleanValue ENDERMAN_AUTO_TELEPORT_CREATIVE = BUILDER.pop().push("enderman")
            .comment("Enderman morphs teleport away from water and rain in creative mode too.")
            .define("endermanAutoTeleportCreative", false);
    /**
     * In the [enderman] table. The range tops out at 20.0 damage; 0 switches water damage off.
     */
    public static final ForgeConfigSpec.DoubleValue ENDERMAN_WATER_DAMAGE = BUILDER
            .comment("Damage water does to an enderman morph; 0 turns it off.")
            .defineInRange("endermanWaterDamage", 1.0, 0.0, 20.0);
    /**
     * The default 20 ticks is one teleport attempt per second while in water; a failed attempt
     * waits endermanWaterRetryInterval (default 3 ticks) instead.
     */
    public static final ForgeConfigSpec.IntValue ENDERMAN_WATER_TELEPORT_INTERVAL = BUILDER
            .comment("Ticks between teleports out of water.")
            .defineInRange("endermanWaterTeleportInterval", 20, 1, 1200);
    public static final ForgeConfigSpec.IntValue ENDERMAN_WATER_RETRY_INTERVAL = BUILDER
            .comment("Ticks before retrying a failed teleport out of water.")
            .defineInRange("endermanWaterRetryInterval", 3, 1, 1200);
    /**
     * Each added ring widens the search: 1 looks only within 8 blocks, while the maximum 4 reaches
     * out to 48.
     */
    public static final ForgeConfigSpec.IntValue ENDERMAN_WATER_SEARCH_RINGS = BUILDER
            .comment("How many rings (8, 16, 32, 48 blocks) to search for a dry spot.")
            .defineInRange("endermanWaterSearchRings", 4, 1, 4);
    public static final ForgeConfigSpec.BooleanValue ENDERMAN_RAIN_TELEPORT = BUILDER
            .comment("Enderman morphs teleport away from rain.")
            .define("endermanRainTeleport", true);
    /**
     * Only matters while endermanRainTeleport is true.
     */
    public static final ForgeConfigSpec.BooleanValue ENDERMAN_RAIN_ANY_BIOME = BUILDER
            .comment("Rain under open sky counts in every biome, dry ones included (otherwise only where the player gets wet).")
            .define("endermanRainAnyBiome", false);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_TELEPORT_INTERVAL = BUILDER
            .comment("Ticks between teleports away from rain.")
            .defineInRange("endermanRainTeleportInterval", 24, 1, 1200);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_RETRY_INTERVAL = BUILDER
            .comment("Ticks before retrying a failed rain teleport.")
            .defineInRange("endermanRainRetryInterval", 12, 1, 1200);
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_TELEPORT_MIN_DISTANCE = BUILDER
            .comment("Shortest rain teleport, in blocks.")
            .defineInRange("endermanRainTeleportMinDistance", 12, 2, 256);
    /**
     * Checked alone against 3 to 256, as the minimum is against 2 to 256, so a file can set min
     * above max; the defaults 12 and 32 keep them in order.
     */
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_TELEPORT_MAX_DISTANCE = BUILDER
            .comment("Longest rain teleport, in blocks.")
            .defineInRange("endermanRainTeleportMaxDistance", 32, 3, 256);
    /**
     * Bounds a run of rain teleports, so a player in wide rain does not teleport endlessly; the
     * default 6 allows six in a row.
     */
    public static final ForgeConfigSpec.IntValue ENDERMAN_RAIN_MAX_CHAIN = BUILDER
            .comment("Most rain teleports in a row before giving up.")
            .defineInRange("endermanRainMaxChain", 6, 1, 64);

    // ==================== CAMERA ====================
    public static final ForgeConfigSpec.BooleanValue THIRD_PERSON_AUTO_SCALE = BUILDER.pop().push("camera")
            .comment("Scale the third-person camera distance with the morph's size.")
            .define("thirdPersonAutoScale", true);
    /**
     * In the [camera] table. Applies on top of the automatic size scaling and the per-morph
     * overrides.
     */
    public static final ForgeConfigSpec.DoubleValue THIRD_PERSON_DISTANCE_SCALE = BUILDER
            .comment("Master factor of the third-person camera distance.")
            .defineInRange("thirdPersonDistanceScale", 1.0, 0.1, 8.0);
    public static final ForgeConfigSpec.DoubleValue THIRD_PERSON_MAX_SCALE = BUILDER
            .comment("Largest size factor of the camera distance.")
            .defineInRange("thirdPersonMaxScale", 4.0, 1.0, 16.0);
    /**
     * Example: "minecraft:ghast=2.0" sets one morph, and "minecraft:*=0.8" applies to every morph
     * in that namespace.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> THIRD_PERSON_DISTANCE_OVERRIDES = BUILDER
            .comment("Camera strength per morph: \"id=factor\" or \"namespace:*=factor\".")
            .defineList("thirdPersonDistanceOverrides", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue THIRD_PERSON_DEBUG = BUILDER
            .comment("Show the camera scale in the action bar.")
            .define("thirdPersonDebug", false);

    // ==================== MENU / HUD ====================
    public static final ForgeConfigSpec.IntValue MENU_THEME = BUILDER.pop().push("menu")
            .comment("Colour theme of the morph menu (0-7).")
            .defineInRange("menuTheme", 0, 0, 7);
    /**
     * In the [menu] table. The theme range 0 to 7 on menuTheme above allows eight colour themes.
     */
    public static final ForgeConfigSpec.BooleanValue MENU_WARNINGS_ENABLED = BUILDER
            .comment("Show warnings on the menu cards.")
            .define("menuWarningsEnabled", true);
    public static final ForgeConfigSpec.BooleanValue RECENT_STRIP_VISIBLE = BUILDER
            .comment("Show the strip of recent morphs in the menu.")
            .define("recentStripVisible", true);
    /**
     * Example: "minecraft:ghast=0.5" halves the ghast's preview; entries are strings, so the
     * factor is parsed where the list is read.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> MENU_SCALE = BUILDER
            .comment("Preview size per morph in the menu: \"id=factor\".")
            .defineList("menuScale", List.of(), Config::isString);
    public static final ForgeConfigSpec.BooleanValue SHOW_KEYBIND_HINTS = BUILDER
            .comment("Show the key hints panel.")
            .define("showKeybindHints", true);
    public static final ForgeConfigSpec.BooleanValue ABILITY_HUD = BUILDER
            .comment("Show the ability cooldown HUD.")
            .define("abilityHud", true);
    /**
     * Unlike menuWarningsEnabled, which governs menu cards, this silences warning messages.
     */
    public static final ForgeConfigSpec.BooleanValue MUTE_WARNINGS = BUILDER
            .comment("Mute morph warning messages.")
            .define("muteWarnings", false);
    public static final ForgeConfigSpec.BooleanValue SHOWCASE_ENABLED = BUILDER
            .comment("Allow the showcase client command.")
            .define("showcaseEnabled", true);

    // ==================== BOSS ====================
    public static final ForgeConfigSpec.BooleanValue BOSS_ENABLED = BUILDER.pop().push("boss")
            .comment("The transforming villager boss may appear in villages.")
            .define("bossEnabled", true);
    /**
     * In the [boss] table. One check every 200 ticks is one every 10 seconds; since at most 0.002
     * is used, a file value of 0.5 behaves like 0.002.
     */
    public static final ForgeConfigSpec.DoubleValue BOSS_SPAWN_CHANCE = BUILDER
            .comment("Chance per village check (every 200 ticks) that the boss appears; at most 0.002 is used, 0 disables.")
            .defineInRange("bossSpawnChance", 0.001, 0.0, 1.0);
    /**
     * Applies only to a boss that is idle, once per leave check.
     */
    public static final ForgeConfigSpec.DoubleValue BOSS_LEAVE_CHANCE = BUILDER
            .comment("Chance, on each leave check, that an idle boss leaves the village.")
            .defineInRange("bossLeaveChance", 0.1, 0.0, 1.0);
    public static final ForgeConfigSpec.BooleanValue BOSS_BOSS_BAR = BUILDER
            .comment("Show the boss bar.")
            .define("bossBossBar", true);
    public static final ForgeConfigSpec.BooleanValue BOSS_CINEMATIC = BUILDER
            .comment("Play the boss cinematics.")
            .define("bossCinematic", true);
    /**
     * The range 8 to 256 keeps the radius from being set to zero.
     */
    public static final ForgeConfigSpec.DoubleValue BOSS_CINEMATIC_RADIUS = BUILDER
            .comment("Players within this many blocks see a cinematic.")
            .defineInRange("bossCinematicRadius", 32.0, 8.0, 256.0);

    // ==================== COMPAT ====================
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ROOTED_MORPHS = BUILDER.pop().push("compat")
            .comment("Morph ids that cannot move sideways.")
            .defineList("rootedMorphs", List.of(), Config::isString);
    /**
     * In the [compat] table; the rootedMorphs list above, which opens it, freezes sideways
     * movement.
     */
    public static final ForgeConfigSpec.BooleanValue MCA_STAFF_SLOT = BUILDER
            .comment("MCA villagers unlock only for players who absorbed a staff.")
            .define("mcaStaffSlot", true);
    public static final ForgeConfigSpec.BooleanValue MCA_LIFT_RELATIVE_BLOCK = BUILDER
            .comment("While a player acts as an MCA villager identity, that villager does not count as the player's relative.")
            .define("mcaLiftRelativeBlock", true);
    public static final ForgeConfigSpec.BooleanValue MUTANT_MORPH_ABILITIES = BUILDER
            .comment("Mutant morphs get their abilities.")
            .define("mutantMorphAbilities", true);
    public static final ForgeConfigSpec.BooleanValue MUTANT_QUAKE_TERRAIN = BUILDER
            .comment("Mutant ground quakes change the terrain.")
            .define("mutantQuakeTerrain", false);
    /**
     * 0 means the mutant zombie morph never gets up again; the cap is 64 revives.
     */
    public static final ForgeConfigSpec.IntValue MUTANT_ZOMBIE_REVIVES = BUILDER
            .comment("How often a mutant zombie morph gets up again before it dies.")
            .defineInRange("mutantZombieRevives", 3, 0, 64);
    public static final ForgeConfigSpec.BooleanValue FROSTMAW_GROUND_QUAKE = BUILDER
            .comment("The frostmaw morph quakes the ground on right-click.")
            .define("frostmawGroundQuake", true);
    public static final ForgeConfigSpec.BooleanValue FERROUS_REAR_ARMOR = BUILDER
            .comment("The ferrous morph's rear armour, open for a while after each swing.")
            .define("ferrousRearArmor", true);
    /**
     * Only meaningful while ferrousRearArmor is true; 0 here turns the window off even then.
     */
    public static final ForgeConfigSpec.IntValue FERROUS_REAR_ARMOR_WINDOW_TICKS = BUILDER
            .comment("Ticks the rear armour stays open after a swing; 0 turns it off.")
            .defineInRange("ferrousRearArmorWindowTicks", 10, 0, 200);

    // ==================== DEBUG ====================
    public static final ForgeConfigSpec.BooleanValue ABSORPTION_DEBUG = BUILDER.pop().push("debug")
            .comment("Log each absorption scene decision.")
            .define("absorptionDebug", false);
    /**
     * In the [debug] table, opened on absorptionDebug above. All five debug flags default to
     * false.
     */
    public static final ForgeConfigSpec.BooleanValue HITBOX_DEBUG = BUILDER
            .comment("Log morph hitbox fitting.")
            .define("hitboxDebug", false);
    public static final ForgeConfigSpec.BooleanValue WEB_DEBUG = BUILDER
            .comment("Log cobweb walking decisions.")
            .define("webDebug", false);
    public static final ForgeConfigSpec.BooleanValue MCA_IDENTITY_DEBUG = BUILDER
            .comment("Log MCA identity scopes.")
            .define("mcaIdentityDebug", false);
    /**
     * Logs each swallowing site once rather than on every occurrence.
     */
    public static final ForgeConfigSpec.BooleanValue SWALLOWED_CATCH_DEBUG = BUILDER
            .comment("Log exceptions that are otherwise swallowed, once per site.")
            .define("swallowedCatchDebug", false);

    /**
     * The final pop closes [debug]; pushes and pops must balance, or later tables would nest
     * inside earlier ones. Since this is the last static field, build() runs only after every
     * definition above has been added.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.pop().build();

    /**
     * Never instantiated; all state is static and held by the value handles.
     */
    private Config() {}

    /** Writes the config file after a value was set. */
    public static void save() {
        // Writes the values currently held by the spec back to its file.
        SPEC.save();
    }

    /**
     * The result is always a MorphMode constant, since defineEnum corrects unknown names on load.
     * Forge throws when a value is read before the config has loaded, so callers must not use this
     * during early setup.
     */
    public static MorphMode getCurrentMode() {
        return MODE.get();
    }

    /**
     * True when {@code fullId} ("namespace:path") is in disabledMobs. An entry without a namespace
     * stands for minecraft:.
     */
    public static boolean isMobDisabled(String fullId) {
        // A null id is never disabled, and no list scan happens.
        if (fullId == null) return false;
        // Only trimming and lowercasing happen here, and no namespace is added, so callers must
        // pass a full id: "wither" alone never matches, even against an entry "wither".
        String id = fullId.trim().toLowerCase(Locale.ROOT);
        // The list is read on every call, so a reloaded file takes effect at once; the cost is a
        // linear scan with fresh string work per entry.
        for (String raw : DISABLED_MOBS.get()) {
            // Skips a null element, so a bad entry cannot abort the scan.
            if (raw == null) continue;
            String entry = raw.trim().toLowerCase(Locale.ROOT);
            // Example: entry " Wither " becomes "minecraft:wither", which equals the normalized id
            // of "Minecraft:Wither". An entry with a namespace, such as "examplemod:golem", is
            // kept as written.
            if (entry.indexOf(':') < 0) entry = "minecraft:" + entry;
            if (entry.equals(id)) return true;
        }
        // Reached when the list is empty or no entry matches.
        return false;
    }
}

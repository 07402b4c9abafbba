/*
 * Static tables and small rules that turn a dragon's registry namespace and path into morph
 * behaviour. They decide which family the dragon belongs to, which breath and secondary abilities
 * it gets, their labels, clip names and cooldowns, its shot counts and its skin variants. Most
 * lookups first normalize their input through kindOf (namespace to BOOK, BERK or NONE) and
 * speciesOf (trimmed lower-case path, empty for null), so callers may pass raw registry strings.
 * BOOK lookups also go through bookCanonicalSpecies, so alternate spellings reach the same case.
 * The variant table is the only stored data; it is built once when the class initializes and is
 * only read afterwards. A further group of pure functions maps movement numbers such as vertical
 * speed, idle ticks or health fraction to named animation methods or poses.
 */
package morph;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class DragonMorphPolicy {
	
	/**
	 * Every member is static; the private constructor keeps the class from being instantiated.
	 */
	private DragonMorphPolicy() {}

	/**
	 * kindOf lower-cases its input before comparing, so these constants must stay lower case to
	 * ever match.
	 */
	public static final String BOOK_NS = "bookofdragons";
	public static final String BERK_NS = "dragonsofberk";
	
	public static final String BOOK_ATTACK_CONTROLLER = "attack";
	
	/**
	 * Style codes returned by bookBreathStyle and switched on by bookBreathChain, bookShotsPerUse
	 * and bookSpread, so they must stay distinct.
	 */
	public static final int BOOK_STREAM = 0;
	public static final int BOOK_CHARGE = 1;
	public static final int BOOK_PROJECTILE = 2;
	
	/**
	 * BOOK_BREATH_TICKS is returned by breathTicks; the two cooldowns are returned by the
	 * ...CooldownSeconds methods, so they count seconds, not ticks.
	 */
	public static final int BOOK_BREATH_TICKS = 60;
	public static final int BOOK_BREATH_COOLDOWN = 4;
	public static final int BOOK_SECONDARY_COOLDOWN = 12;
	
	/**
	 * Same roles as the BOOK values above, chosen by breathTicks, breathCooldownSeconds and
	 * secondaryCooldownSeconds when the kind is BERK.
	 */
	public static final int BERK_BREATH_TICKS = 50;
	public static final int BERK_BREATH_COOLDOWN = 4;
	public static final int BERK_SECONDARY_COOLDOWN = 10;
	
	/**
	 * Suffixes that abilityCooldownKey appends to the normalized species, e.g. "skrill" becomes
	 * "skrill:secondary".
	 */
	public static final String ABILITY_KEY_BREATH = ":breath";
	public static final String ABILITY_KEY_SECONDARY = ":secondary";
	
	public static final int BERK_ATTACK_ANIM_TICKS = 12;
	public static final int BERK_ATTACK_TYPE_BITE = 0;
	public static final int BERK_FIRE_ATTEMPTS = 9;
	public static final int BERK_DEATHGRIPPER_SPRAY_ATTEMPTS = 18;
	public static final double BERK_DEATHGRIPPER_SPRAY_SPREAD = 0.13D;
	public static final int BERK_DEATHGRIPPER_POISON_SHOTS = 24;
	public static final double BERK_DEATHGRIPPER_POISON_SPREAD = 0.05D;
	public static final double BERK_DEATHGRIPPER_POISON_RANGE = 24D;
	public static final int BERK_DEATHGRIPPER_POISON_TICKS = 100;
	public static final int BERK_DEATHGRIPPER_POISON_AMPLIFIER = 1;
	public static final int BERK_SECONDARY_TICKS = 24;
	
	public static final int FLIGHTMARE_MAX_FUEL = 200;
	public static final int FLIGHTMARE_FUEL_DRAIN_INTERVAL = 2;
	public static final int FLIGHTMARE_FUEL_REGEN_INTERVAL = 20;
	public static final int FLIGHTMARE_FUEL_REGEN_AMOUNT = 4;
	
	/**
	 * FLIGHTMARE_MAX_GLOW is both the clamp ceiling and the divisor in flightmareGlowScale.
	 */
	public static final int FLIGHTMARE_MAX_GLOW = 100;
	public static final int FLIGHTMARE_FLARE_COST = 50;
	public static final int FLIGHTMARE_FLARE_COOLDOWN_TICKS = 600;
	public static final int FLIGHTMARE_FLARE_TICKS_LEFT = 20;
	
	public static final double EEL_FEAR_TRIGGER_RADIUS = 8.0D;
	public static final double EEL_FEAR_RELEASE_RADIUS = 14.0D;
	public static final double EEL_FEAR_SPEED = 1.3D;
	
	/**
	 * Distances returned by breathOriginOffset: the GAS value for the species listed there, the
	 * MUZZLE value for every other case, including unknown namespaces.
	 */
	public static final double BREATH_ORIGIN_MUZZLE = 1.2D;
	public static final double BREATH_ORIGIN_GAS = 2.4D;
	
	/**
	 * BOOK_FLAP_METHOD is one of the names bookAirMotionMethod can return; the two health values
	 * are fraction thresholds for bookWoundedPose, tested lowest first.
	 */
	public static final String BOOK_FLAP_METHOD = "flapPowered";
	public static final String BOOK_UNSUPPORTED_UPSIDE_DOWN = "upsideDownOrientation";
	public static final double BOOK_INCAPACITATED_HEALTH = 0.18D;
	public static final double BOOK_CAUTIOUS_HEALTH = 0.35D;
	public static final String BOOK_EAT_METHOD = "eat";
	/**
	 * Read by bookMoodDue: a mood needs at least this many idle ticks and, after the first one,
	 * this many ticks since the last.
	 */
	public static final int BOOK_MOOD_IDLE_TICKS = 200;
	public static final int BOOK_MOOD_INTERVAL_TICKS = 300;
	public static final String BOOK_MOOD_METHOD = "playRandomMoodFlavor";
	public static final String BOOK_EMERGE_METHOD = "emerge";
	public static final String BOOK_BURROW_METHOD = "burrow";
	
	public static final double BERK_AURA_RADIUS = 4.0D;
	public static final int BERK_AURA_INTERVAL_TICKS = 10;
	public static final int BERK_AURA_FIRE_TICKS = 200;
	public static final int BERK_CLOAK_TICKS = 640;
	public static final int BERK_CLOAK_FOREVER_TICKS = -1;
	public static final int BERK_STUN_FOREVER_TICKS = -1;
	public static final int BERK_AURA_SHOCK_TICKS = 200;
	public static final int BERK_ATTACK_TYPE_STING = 1;
	public static final double BERK_LEAP_HORIZONTAL = 1.2D;
	public static final double BERK_LEAP_VERTICAL = 0.5D;
	public static final double BERK_LEAP_VERTICAL_STINGER = 0.95D;
	
	public static final int BERK_CHARGE_HOLD_TICKS = 60;
	public static final float BERK_CHARGE_MIN_RATIO = 0.25F;
	public static final int BERK_SHOT_RECHARGE_SECONDS = 15;
	
	/**
	 * BERK_AURA_USER_TICKS and BERK_THUNDERSTORM_TICKS are the two results of berkSustainedTicks;
	 * BERK_AURA_COOLDOWN_SECONDS is what berkSustainedCooldownSeconds returns for the aura path.
	 */
	public static final int BERK_AURA_TICKS = 1200;
	public static final int BERK_AURA_USER_TICKS = 800;
	public static final int BERK_AURA_COOLDOWN_SECONDS = 60;
	public static final int BERK_THUNDERSTORM_TICKS = 60;
	/**
	 * Minimum number of sneak ticks that berkSitting requires.
	 */
	public static final int BERK_SIT_HOLD_TICKS = 60;
	
	public static final String GRONCKLE_IRON_INGREDIENT = "minecraft:andesite";
	public static final String GRONCKLE_RAW_IRON_ITEM = "dragonsofberk:raw_gronckle_iron";
	public static final int GRONCKLE_DIGEST_TICKS = 60;
	
	public static final int NADDER_CHICKEN_BUFF_TICKS = 600;
	public static final int NADDER_CHICKEN_BUFF_AMPLIFIER = 1;
	
	public static final float BERK_NADDER_SPIKE_SPEED = 5.0F;
	public static final float BERK_NADDER_SPIKE_INACCURACY = 1.0F;
	public static final float BERK_NADDER_SPIKE_USER_SPEED = 3.0F;
	public static final int BERK_NADDER_SPIKE_VOLLEY = 3;

	public static final int BERK_NADDER_SPIKE_WINDUP_TICKS = 4;
	
	/**
	 * Used by berkSpikeAimY and berkSpikeOriginOffset, which show the worked numbers.
	 */
	public static final double BERK_NADDER_SPIKE_UPWARD_BIAS = 0.2D;
	public static final double BERK_SPIKE_ARROW_HALF_WIDTH = 0.25D;
	public static final double BERK_SPIKE_ORIGIN_EPSILON = 0.05D;

	/**
	 * Result of kindOf; NONE covers null and every namespace other than the two constants, and
	 * most methods fall through to a generic answer for it.
	 */
	public enum Kind {
		NONE, BOOK, BERK
	}

	/**
	 * Lower-cases with Locale.ROOT so the match does not depend on the default locale's case
	 * rules; "BookOfDragons" still maps to BOOK.
	 */
	public static Kind kindOf(String namespace) {
		if (namespace == null) {
			return Kind.NONE;
		}
		String ns = namespace.toLowerCase(Locale.ROOT);
		if (BOOK_NS.equals(ns)) {
			return Kind.BOOK;
		}
		if (BERK_NS.equals(ns)) {
			return Kind.BERK;
		}
		return Kind.NONE;
	}

	/**
	 * Normalization used by nearly every lookup. null becomes "", so the String switches below
	 * never see null (a switch on a null String throws NullPointerException) and unknown input
	 * lands in their default case. Example: " Gronckle " becomes "gronckle".
	 */
	public static String speciesOf(String registryPath) {
		if (registryPath == null) {
			return "";
		}
		return registryPath.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Holding shift selects the secondary ability; the flag is passed through unchanged.
	 */
	public static boolean isSecondaryKey(boolean shift) {
		return shift;
	}
	
	/**
	 * A null species gives the base "dragon", so abilityCooldownKey(null, false) is
	 * "dragon:breath". Going through speciesOf would have produced an empty base instead.
	 */
	public static String abilityCooldownKey(String species, boolean secondary) {
		String base = species == null ? "dragon" : speciesOf(species);
		return base + (secondary ? ABILITY_KEY_SECONDARY : ABILITY_KEY_BREATH);
	}
	
	/**
	 * Returns either a translation key starting "morph.dragon.ability." or, where a class name,
	 * attack id or clip is known, a humanized display string, so callers must handle both forms.
	 * BOOK labels come from the secondary class name or the attack id, BERK labels from the
	 * secondary and fire enums with clip fallbacks, and an unknown namespace gets a generic key.
	 */
	public static String abilityLabel(String namespace, String species, boolean secondary) {
		Kind kind = kindOf(namespace);
		String sp = speciesOf(species);
		if (kind == Kind.BOOK) {
			if (secondary) {
				String cls = bookSecondaryAbilityClass(sp);
				if (cls == null) {
					return "morph.dragon.ability.second";
				}
				// Keeps only the simple class name after the last dot; a class ending in
				// "LightningStrikeAbility" gives "Lightning Strike".
				int dot = cls.lastIndexOf('.');
				return humanize(dot >= 0 ? cls.substring(dot + 1) : cls);
			}
			String attack = bookAttackId(sp);
			if (attack != null) {
				// Cuts after whichever of '/' or ':' comes last; for "bookofdragons:fury_bolt"
				// that is the colon, giving "Fury Bolt". If neither appears, lastIndexOf returns
				// -1 and the whole id is used.
				int slash = Math.max(attack.lastIndexOf('/'), attack.lastIndexOf(':'));
				return humanize(attack.substring(slash + 1));
			}
			return "morph.dragon.ability.breath";
		}
		if (kind == Kind.BERK) {
			if (secondary) {
				switch (berkSecondary(sp)) {
				case THUNDERSTORM:
					return "morph.dragon.ability.thunderstorm";
				case CLOAK:
					return "morph.dragon.ability.invisibility";
				case AURA_IMMOLATE:
					// skrill and monstrous_nightmare share AURA_IMMOLATE, so the label is chosen
					// here by species.
					return "skrill".equals(sp) ? "morph.dragon.ability.electric_field" : "morph.dragon.ability.self_ignite";
				case GLOW_FLARE:
					return "morph.dragon.ability.flare";
				case BODY_RAM:
					return "morph.dragon.ability.leap";
				case PRIMARY_IGNITE:
					return "morph.dragon.ability.gas_ignite";
				case TAIL_SPIKES:
					return "morph.dragon.ability.tail_spikes";
				case FIRE_SECONDARY: {
					// terrible_terror yields "Head Growl". triple_stryke's clip contains a dot,
					// which humanize keeps, so it gives "Triple Stryke.sting".
					String clip = berkSecondaryClip(sp);
					return clip != null ? humanize(clip) : "morph.dragon.ability.second_shot";
				}
				// LONG_POISON has no label of its own and shares the generic key.
				case LONG_POISON:
				case NONE:
				default:
					return "morph.dragon.ability.second";
				}
			}
			switch (berkFire(sp)) {
			case RAM:
				return "morph.dragon.ability.ram";
			case STING:
				return "morph.dragon.ability.poison_sting";
			case PROJECTILE: {
				String clip = berkBreathClip(sp);
				// The three fury species get a fixed key whatever their clip is. Other projectile
				// species use their breath clip; gronckle's "Gronckle.Breath" becomes "Gronckle.
				// Breath".
				return "night_fury".equals(sp) || "light_fury".equals(sp) || "night_light".equals(sp)
						? "morph.dragon.ability.plasma_beam" : (clip != null ? humanize(clip) : "morph.dragon.ability.projectile");
			}
			case BREATH:
			default:
				return "morph.dragon.ability.breath";
			}
		}
		return secondary ? "morph.dragon.ability.second" : "morph.dragon.ability.ability";
	}
	
	/**
	 * Drops one trailing "Ability" and turns '_' and '-' into spaces. It capitalizes the first
	 * letter of each word and puts a space before any upper-case letter that follows a
	 * non-upper-case one, so runs of capitals stay together. null and "" come back unchanged.
	 * Example: "SpeedStingerSting" gives "Speed Stinger Sting".
	 */
	public static String humanize(String raw) {
		if (raw == null || raw.isEmpty()) {
			return raw;
		}
		String s = raw.endsWith("Ability") ? raw.substring(0, raw.length() - "Ability".length()) : raw;
		StringBuilder out = new StringBuilder();
		boolean up = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '_' || c == '-') {
				out.append(' ');
				up = true;
				continue;
			}
			if (up) {
				out.append(Character.toUpperCase(c));
				up = false;
			} else if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(s.charAt(i - 1))) {
				out.append(' ').append(c);
			} else {
				out.append(c);
			}
		}
		// trim removes the space left by a leading or trailing '_' or '-'.
		return out.toString().trim();
	}
	
	/**
	 * Names of setter methods for two species. Every other species gets null, including the
	 * "deadlynadder" spelling, because the input is only normalized, not canonicalized.
	 */
	public static String berkSecondaryFlagSetter(String species) {
		switch (speciesOf(species)) {
		case "deadly_nadder":
			return "setMarkFired";
		case "zippleback":
			return "setMarkIgniting";
		default:
			return null;
		}
	}

	public static int berkFireAttempts() {
		return BERK_FIRE_ATTEMPTS;
	}
	
	public static int berkSecondaryTicks() {
		return BERK_SECONDARY_TICKS;
	}
	
	/**
	 * Clamps glow to 0..FLIGHTMARE_MAX_GLOW and scales it to 0..1: glow 50 gives 0.5, glow 150
	 * gives 1.0 and glow -5 gives 0.
	 */
	public static float flightmareGlowScale(int glow) {
		return Math.max(0, Math.min(FLIGHTMARE_MAX_GLOW, glow)) / (float) FLIGHTMARE_MAX_GLOW;
	}
	
	/**
	 * Grows linearly from 8.4 at no glow to 8.8 at full glow; glow 50 gives 8.6.
	 */
	public static double flightmareFlareRadius(int glow) {
		return 8.4D + 0.4D * flightmareGlowScale(glow);
	}
	
	/**
	 * Runs from 40 ticks at no glow to 80 at full glow. Glow 50 gives (int)(80 × 0.75) = 60, and
	 * the cast truncates any fraction.
	 */
	public static int flightmareFlareStunTicks(int glow) {
		return (int) (80.0D * (0.5D + 0.5D * flightmareGlowScale(glow)));
	}

	/**
	 * Switches on the canonical species, so both spellings match. A non-null result is what makes
	 * isBookDragon true, so these nine cases define the BOOK dragon set that bookSpeciesCount
	 * counts.
	 */
	public static String bookAttackId(String species) {
		switch (bookCanonicalSpecies(species)) {
		case "nightfury":
			return "bookofdragons:fury_bolt";
		case "terrible_terror":
			return "bookofdragons:terror_flame";
		case "monstrousnightmare":
			return "bookofdragons:standard_flame";
		case "deadlynadder":
			return "bookofdragons:precise_beam";
		case "whispering_death":
			return "bookofdragons:whispering_fire";
		case "hobgobbler":
			return "bookofdragons:flaming_drool";
		case "hideous_zippleback":
			return "bookofdragons:gas_breath";
		case "skrill":
			return "bookofdragons:lightning_beam";
		case "gronckle":
			return "bookofdragons:magmaball";
		default:
			return null;
		}
	}
	
	/**
	 * Maps alternate spellings to the single form that every BOOK switch uses in its cases;
	 * unlisted species pass through only normalized. The canonical forms mix styles ("nightfury"
	 * but "whispering_death"), so new case labels elsewhere must copy them from here.
	 */
	public static String bookCanonicalSpecies(String species) {
		switch (speciesOf(species)) {
		case "monstrous_nightmare":
		case "monstrousnightmare":
			return "monstrousnightmare";
		case "speed_stinger":
		case "speedstinger":
			return "speed_stinger";
		case "night_fury":
		case "nightfury":
			return "nightfury";
		case "hideous_zippleback":
		case "hiddeous_zippleback":
			return "hideous_zippleback";
		case "terrible_terror":
		case "terribleterror":
			return "terrible_terror";
		case "whispering_death":
		case "whisperingdeath":
			return "whispering_death";
		case "deadly_nadder":
		case "deadlynadder":
			return "deadlynadder";
		default:
			return speciesOf(species);
		}
	}
	
	/**
	 * For species with two known spellings, returns the canonical spelling first and then the
	 * alternate; every other species gets a one-element array.
	 */
	public static String[] bookEntityCandidates(String species) {
		switch (bookCanonicalSpecies(species)) {
		case "monstrousnightmare":
			return new String[]{"monstrousnightmare", "monstrous_nightmare"};
		case "speed_stinger":
			return new String[]{"speed_stinger", "speedstinger"};
		case "nightfury":
			return new String[]{"nightfury", "night_fury"};
		case "hideous_zippleback":
			return new String[]{"hideous_zippleback", "hiddeous_zippleback"};
		case "terrible_terror":
			return new String[]{"terrible_terror", "terribleterror"};
		case "whispering_death":
			return new String[]{"whispering_death", "whisperingdeath"};
		case "deadlynadder":
			return new String[]{"deadlynadder", "deadly_nadder"};
		default:
			return new String[]{bookCanonicalSpecies(species)};
		}
	}
	
	/**
	 * Fully qualified class names whose simple name abilityLabel shows. null means no BOOK
	 * secondary, which hasSecondaryAbility reports as false. speed_stinger appears here but not in
	 * bookAttackId, so isBookDragon is false for it.
	 */
	public static String bookSecondaryAbilityClass(String species) {
		switch (bookCanonicalSpecies(species)) {
		case "nightfury":
			return "net.magister.bookofdragons.entity.ability.LightningStrikeAbility";
		case "skrill":
			return "net.magister.bookofdragons.entity.ability.LightningShieldAbility";
		case "hideous_zippleback":
			return "net.magister.bookofdragons.entity.ability.GasIgniteAbility";
		case "monstrousnightmare":
			return "net.magister.bookofdragons.entity.ability.SelfImmolationAbility";
		case "deadlynadder":
			return "net.magister.bookofdragons.entity.ability.SpikeBarrageAbility";
		case "whispering_death":
			return "net.magister.bookofdragons.entity.ability.DiggingAbility";
		case "speed_stinger":
			return "net.magister.bookofdragons.entity.ability.StingAbility";
		default:
			return null;
		}
	}

	/**
	 * nightfury and gronckle fire projectiles and deadlynadder charges; every other species, known
	 * or not, streams.
	 */
	public static int bookBreathStyle(String species) {
		switch (bookCanonicalSpecies(species)) {
		case "nightfury":
		case "gronckle":
			return BOOK_PROJECTILE;
		case "deadlynadder":
			return BOOK_CHARGE;
		default:
			return BOOK_STREAM;
		}
	}

	/**
	 * Animation names in play order for the species' style; each call builds a new array.
	 */
	public static String[] bookBreathChain(String species) {
		switch (bookBreathStyle(species)) {
		case BOOK_PROJECTILE:
			return new String[]{"breathWindup", "projFire"};
		case BOOK_CHARGE:
			return new String[]{"charge1", "charge2", "projFire"};
		default:
			return new String[]{"breathWindup", "breathLoop"};
		}
	}

	public static boolean isBookDragon(String species) {
		return bookAttackId(species) != null;
	}

	/**
	 * A Book of Dragons or Dragons of Berk dragon, by the registry namespace and path of its type.
	 */
	public static boolean isDragonKey(String namespace, String path) {
		Kind kind = kindOf(namespace);
		// The namespace decides which table is consulted. A BOOK path is judged by the attack
		// table, a BERK path by the fixed species list, and NONE is always false.
		return kind == Kind.BOOK ? isBookDragon(path) : kind == Kind.BERK && isBerkDragon(path);
	}

	/**
	 * Sixteen species, the number berkSpeciesCount returns. BERK input is not canonicalized, so
	 * only these underscore spellings match.
	 */
	public static boolean isBerkDragon(String species) {
		switch (speciesOf(species)) {
		case "light_fury":
		case "night_fury":
		case "night_light":
		case "stinger":
		case "speed_stinger":
		case "speed_stinger_leader":
		case "terrible_terror":
		case "deadly_nadder":
		case "monstrous_nightmare":
		case "gronckle":
		case "skrill":
		case "stormcutter":
		case "triple_stryke":
		case "zippleback":
		case "flightmare":
		case "deathgripper":
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * A stream breath fires three shots per use with 0.07 spread; charge and projectile styles
	 * fire one shot with no spread.
	 */
	public static int bookShotsPerUse(String species) {
		return bookBreathStyle(species) == BOOK_STREAM ? 3 : 1;
	}

	public static double bookSpread(String species) {
		return bookBreathStyle(species) == BOOK_STREAM ? 0.07D : 0.0D;
	}
	
	/**
	 * Clip names are returned exactly as written, with mixed case and separators, and are never
	 * run through speciesOf; null means the species has no bite clip.
	 */
	public static String berkAttackClip(String species) {
		switch (speciesOf(species)) {
		case "stinger":
			return "stinger.bite";
		case "speed_stinger":
		case "speed_stinger_leader":
			return "SpeedStingerBite";
		case "triple_stryke":
			return "triple_stryke.bite";
		case "monstrous_nightmare":
			return "nightmare.bite";
		case "deadly_nadder":
			return "nadder.bite";
		case "gronckle":
			return "Gronckle.Bite";
		case "zippleback":
			return "zippleback.bite_left";
		case "night_fury":
			return "nightfury.bite";
		case "terrible_terror":
			return "HeadBite";
		case "skrill":
			return "Skrill.Bite";
		case "stormcutter":
			return "stormcutter.bite";
		case "light_fury":
		case "night_light":
			return "lightfury.bite";
		case "flightmare":
			return "flightmare.bite";
		case "deathgripper":
			return "deathgripper.sting";
		default:
			return null;
		}
	}

	/**
	 * The stinger's breath clip is its ram animation and speed_stinger's is its sting, matching
	 * the RAM and STING kinds berkFire gives them.
	 */
	public static String berkBreathClip(String species) {
		switch (speciesOf(species)) {
		case "triple_stryke":
			return "triple_stryke.breath";
		case "stormcutter":
			return "stormcutter.breath";
		case "terrible_terror":
			return "HeadBreath";
		case "speed_stinger":
		case "speed_stinger_leader":
			return "SpeedStingerSting";
		case "stinger":
			return "stinger.ram";
		case "monstrous_nightmare":
			return "nightmare.breath";
		case "deadly_nadder":
			return "nadder.breath";
		case "gronckle":
			return "Gronckle.Breath";
		case "skrill":
			return "Skrill.Breath";
		case "light_fury":
		case "night_light":
			return "lightfury.breath";
		case "night_fury":
			return "nightfury.breath";
		case "zippleback":
			return "zippleback.breath";
		case "flightmare":
			return "flightmare.breath";
		case "deathgripper":
			return "deathgripper.breath";
		default:
			return null;
		}
	}

	/**
	 * stormcutter is listed with null, the same result as the default. monstrous_nightmare reuses
	 * its breath clip as its secondary clip.
	 */
	public static String berkSecondaryClip(String species) {
		switch (speciesOf(species)) {
		case "triple_stryke":
			return "triple_stryke.sting";
		case "stormcutter":
			return null;
		case "terrible_terror":
			return "HeadGrowl";
		case "speed_stinger":
		case "speed_stinger_leader":
			return "animation.SpeedStinger.HeadGrowl";
		case "stinger":
			return "stinger.jump";
		case "monstrous_nightmare":
			return "nightmare.breath";
		case "skrill":
			return "skrill.roar";
		case "deadly_nadder":
			return "nadder.dart";
		case "gronckle":
			return "Gronckle.Ram";
		case "zippleback":
			return "zippleback.breath_ignite";
		case "light_fury":
		case "night_light":
			return "lightfury.roar";
		case "night_fury":
			return "nightfury.roar";
		case "deathgripper":
			return "deathgripper.breath";
		default:
			return null;
		}
	}

	/**
	 * NONE marks a species with no primary attack. hasBreathAbility and hasSecondaryAbility both
	 * treat it as having no abilities at all.
	 */
	public enum BerkFire {
		BREATH, PROJECTILE, STING, RAM, NONE
	}

	public static BerkFire berkFire(String species) {
		switch (speciesOf(species)) {
		case "deadly_nadder":
		case "monstrous_nightmare":
		case "skrill":
		case "stormcutter":
		case "terrible_terror":
		case "zippleback":
		case "flightmare":
		case "deathgripper":
			return BerkFire.BREATH;
		case "gronckle":
		case "night_fury":
		case "light_fury":
		case "night_light":
		case "triple_stryke":
			return BerkFire.PROJECTILE;
		case "speed_stinger":
		case "speed_stinger_leader":
			return BerkFire.STING;
		case "stinger":
			return BerkFire.RAM;
		default:
			return BerkFire.NONE;
		}
	}
	
	/**
	 * For BERK, every listed species uses the farther GAS origin; for BOOK, only the canonical
	 * zippleback does. Examples: BERK "night_fury" gives 1.2 and BERK "skrill" gives 2.4.
	 */
	public static double breathOriginOffset(String namespace, String species, boolean secondary) {
		Kind kind = kindOf(namespace);
		String sp = speciesOf(species);
		if (kind == Kind.BERK) {
			switch (sp) {
			case "zippleback":
			case "skrill":
			case "monstrous_nightmare":
			case "stormcutter":
			case "deadly_nadder":
			case "terrible_terror":
				return BREATH_ORIGIN_GAS;
			case "flightmare":
			case "deathgripper":
				return BREATH_ORIGIN_GAS;
			default:
				return BREATH_ORIGIN_MUZZLE;
			}
		}
		if (kind == Kind.BOOK) {
			return "hideous_zippleback".equals(bookCanonicalSpecies(sp))
					? BREATH_ORIGIN_GAS : BREATH_ORIGIN_MUZZLE;
		}
		return BREATH_ORIGIN_MUZZLE;
	}
	
	/**
	 * These are hard-coded counts that match the nine cases of bookAttackId and the sixteen of
	 * isBerkDragon, so they must change together with those tables.
	 */
	public static int bookSpeciesCount() {
		return 9;
	}
	
	public static int berkSpeciesCount() {
		return 16;
	}

	/**
	 * Any kind other than BERK, NONE included, gets the BOOK value.
	 */
	public static int breathTicks(Kind kind) {
		return kind == Kind.BERK ? BERK_BREATH_TICKS : BOOK_BREATH_TICKS;
	}

	public static int breathCooldownSeconds(Kind kind) {
		return kind == Kind.BERK ? BERK_BREATH_COOLDOWN : BOOK_BREATH_COOLDOWN;
	}
	
	/**
	 * berkChargeable species such as night_fury get a breath cooldown of 0; flightmare is not
	 * chargeable and keeps the BERK default of 4.
	 */
	public static int breathCooldownSeconds(Kind kind, String species) {
		if (kind == Kind.BERK && berkChargeable(species)) {
			return 0;
		}
		return breathCooldownSeconds(kind);
	}
	
	public static int secondaryCooldownSeconds(Kind kind) {
		return kind == Kind.BERK ? BERK_SECONDARY_COOLDOWN : BOOK_SECONDARY_COOLDOWN;
	}

	/**
	 * Checks run in order and the first match wins: dive at a vertical speed of -0.55 or less,
	 * flyUp at 0.35 or more, flap at 0.05 or more, glide below -0.06. Only the level band from
	 * -0.06 to 0.05 looks at horizontal speed. Example: vertical 0.0 with horizontal 0.4 while
	 * sprinting gives "boost"; horizontal 0.2 gives "fly" and 0.05 gives "hover".
	 */
	public static String bookAirMotionMethod(double vertical, double horizontal, boolean sprinting, boolean onGround) {
		if (onGround) {
			return null;
		}
		if (vertical <= -0.55D) {
			return "dive";
		}
		if (vertical >= 0.35D) {
			return "flyUp";
		}
		if (vertical >= 0.05D) {
			return BOOK_FLAP_METHOD;
		}
		if (vertical < -0.06D) {
			return "glide";
		}
		if (horizontal >= 0.32D) {
			return sprinting ? "boost" : BOOK_FLAP_METHOD;
		}
		return horizontal <= 0.08D ? "hover" : "fly";
	}

	public static boolean bookTakeoffCharge(int idleTicks) {
		return idleTicks >= 40;
	}
	
	/**
	 * Prowl and sit both need sneaking on the ground and differ only in whether the player moves,
	 * so at most one of them is true.
	 */
	public static boolean bookProwl(boolean sneaking, boolean onGround, boolean moving) {
		return sneaking && onGround && moving;
	}

	public static boolean bookSit(boolean sneaking, boolean onGround, boolean moving) {
		return sneaking && onGround && !moving;
	}

	/**
	 * Lowest threshold first: 0.18 or less gives "incapacitated", up to 0.35 (e.g. 0.3) gives
	 * "cautious", and anything higher gives null.
	 */
	public static String bookWoundedPose(double healthFraction) {
		if (healthFraction <= BOOK_INCAPACITATED_HEALTH) {
			return "incapacitated";
		}
		if (healthFraction <= BOOK_CAUTIOUS_HEALTH) {
			return "cautious";
		}
		return null;
	}
	
	/**
	 * True on the step where a dive, at or below the dive threshold of bookAirMotionMethod, levels
	 * out above -0.2; for example -0.7 followed by -0.1.
	 */
	public static boolean bookDiveBreak(double previousVertical, double vertical) {
		return previousVertical <= -0.55D && vertical > -0.2D;
	}

	/**
	 * An airborne stop: horizontal speed falls from at least 0.25 to at most the hover limit of
	 * 0.08 in one step.
	 */
	public static boolean bookBrake(boolean onGround, double previousHorizontal, double horizontal) {
		if (onGround) {
			return false;
		}
		return previousHorizontal >= 0.25D && horizontal <= 0.08D;
	}

	/**
	 * Strafe is checked first, so strong sideways input wins over climbing. A strafe strictly
	 * between -0.5 and 0.5 with vertical below 0.55 gives null.
	 */
	public static String bookAirOrientation(boolean onGround, double strafe, double vertical) {
		if (onGround) {
			return null;
		}
		if (strafe >= 0.5D) {
			return "sidewaysRightOrientation";
		}
		if (strafe <= -0.5D) {
			return "sidewaysLeftOrientation";
		}
		if (vertical >= 0.55D) {
			return "flyingUpOrientation";
		}
		return null;
	}

	/**
	 * A negative lastMoodTick means no mood has played yet, so a mood is due as soon as idleTicks
	 * reaches 200. Otherwise 300 ticks must pass: with last 100, now 350 is false and now 400 is
	 * true.
	 */
	public static boolean bookMoodDue(int idleTicks, int lastMoodTick, int now) {
		if (idleTicks < BOOK_MOOD_IDLE_TICKS) {
			return false;
		}
		return lastMoodTick < 0 || now - lastMoodTick >= BOOK_MOOD_INTERVAL_TICKS;
	}
	
	public static boolean bookBurrowsWhileSecondary(String species) {
		return "whispering_death".equals(bookCanonicalSpecies(species));
	}
	
	/**
	 * BOOK needs an attack id; BERK needs a fire kind other than NONE.
	 */
	public static boolean hasBreathAbility(String namespace, String species) {
		Kind kind = kindOf(namespace);
		if (kind == Kind.BOOK) {
			return isBookDragon(species);
		}
		if (kind == Kind.BERK) {
			return berkFire(species) != BerkFire.NONE;
		}
		return false;
	}
	
	/**
	 * A BERK species with no primary attack never gets a secondary. gronckle and stormcutter have
	 * a primary but map to NONE here, while deathgripper's LONG_POISON counts as a secondary.
	 */
	public static boolean hasSecondaryAbility(String namespace, String species) {
		Kind kind = kindOf(namespace);
		String sp = speciesOf(species);
		if (kind == Kind.BOOK) {
			return bookSecondaryAbilityClass(sp) != null;
		}
		if (kind == Kind.BERK) {
			if (berkFire(sp) == BerkFire.NONE) {
				return false;
			}
			return berkSecondary(sp) != BerkSecondary.NONE;
		}
		return false;
	}
	
	public enum BerkSecondary {
		FIRE_SECONDARY, PRIMARY_IGNITE, TAIL_SPIKES, AURA_IMMOLATE, CLOAK, THUNDERSTORM,
		BODY_RAM, GLOW_FLARE, LONG_POISON, NONE
	}
	
	/**
	 * Secondary path per normalized BERK species; unknown species get NONE.
	 */
	public static BerkSecondary berkSecondary(String species) {
		switch (speciesOf(species)) {
		case "skrill":
		case "monstrous_nightmare":
			return BerkSecondary.AURA_IMMOLATE;
		case "light_fury":
		case "night_light":
			return BerkSecondary.CLOAK;
		case "night_fury":
			return BerkSecondary.THUNDERSTORM;
		case "zippleback":
			return BerkSecondary.PRIMARY_IGNITE;
		case "speed_stinger":
		case "speed_stinger_leader":
			return BerkSecondary.BODY_RAM;
		case "deadly_nadder":
			return BerkSecondary.TAIL_SPIKES;
		case "terrible_terror":
		case "triple_stryke":
			return BerkSecondary.FIRE_SECONDARY;
		case "gronckle":
		case "stormcutter":
			return BerkSecondary.NONE;
		case "flightmare":
			return BerkSecondary.GLOW_FLARE;
		case "deathgripper":
			return BerkSecondary.LONG_POISON;
		default:
			return BerkSecondary.NONE;
		}
	}
	
	public static boolean berkCloaks(String species) {
		return berkSecondary(species) == BerkSecondary.CLOAK;
	}
	
	/**
	 * Cloaking species (light_fury, night_light) get 0 seconds; every other species gets the
	 * kind's default.
	 */
	public static int secondaryCooldownSeconds(Kind kind, String species) {
		if (kind == Kind.BERK && berkCloaks(species)) {
			return 0;
		}
		return secondaryCooldownSeconds(kind);
	}

	public static boolean berkParalyzesOnSting(String species) {
		switch (speciesOf(species)) {
		case "stinger":
		case "speed_stinger":
		case "speed_stinger_leader":
			return true;
		default:
			return false;
		}
	}
	
	public static boolean berkSelfGlowAbility(String species) {
		return berkSecondary(species) == BerkSecondary.AURA_IMMOLATE;
	}
	
	/**
	 * Aura and thunderstorm are the sustained paths; berkSustainedTicks and
	 * berkSustainedCooldownSeconds give their duration and cooldown.
	 */
	public static boolean berkSustainsAbility(String species) {
		BerkSecondary path = berkSecondary(species);
		return path == BerkSecondary.AURA_IMMOLATE || path == BerkSecondary.THUNDERSTORM;
	}
	
	/**
	 * Thunderstorm lasts 60 ticks. Every other species, sustained or not, gets the aura's 800.
	 */
	public static int berkSustainedTicks(String species) {
		return berkSecondary(species) == BerkSecondary.THUNDERSTORM
				? BERK_THUNDERSTORM_TICKS : BERK_AURA_USER_TICKS;
	}
	
	/**
	 * Only the aura path has a cooldown, 60 seconds; thunderstorm and every other path get 0.
	 */
	public static int berkSustainedCooldownSeconds(String species) {
		return berkSecondary(species) == BerkSecondary.AURA_IMMOLATE
				? BERK_AURA_COOLDOWN_SECONDS : 0;
	}
	
	/**
	 * Field names returned as plain strings for the three species listed; null for any other
	 * species.
	 */
	public static String berkSelfAbilitySoundField(String species) {
		switch (speciesOf(species)) {
		case "skrill":
			return "SKRILL_SPECIAL";
		case "monstrous_nightmare":
			return "MONSTROUS_NIGHTMARE_SPECIAL";
		case "light_fury":
		case "night_light":
			return "LIGHT_FURY_SPECIAL";
		default:
			return null;
		}
	}
	
	public static boolean berkProjectileNeedsCharge(String species) {
		return berkFire(species) == BerkFire.PROJECTILE;
	}
	
	public static boolean berkStingAppliesEffect(String species) {
		return berkFire(species) == BerkFire.STING;
	}
	
	public static double berkLeapVertical(String species) {
		switch (speciesOf(species)) {
		case "stinger":
			return BERK_LEAP_VERTICAL_STINGER;
		default:
			return BERK_LEAP_VERTICAL;
		}
	}
	
	/**
	 * True for stinger through RAM and for both speed stingers through BODY_RAM; berkLeapVertical
	 * gives the stinger the higher jump of 0.95.
	 */
	public static boolean berkHasLeap(String species) {
		BerkFire fire = berkFire(species);
		return fire == BerkFire.RAM || berkSecondary(species) == BerkSecondary.BODY_RAM;
	}
	
	/**
	 * flightmare breathes but is excluded by name before the fire-kind test.
	 */
	public static boolean berkChargeable(String species) {
		if ("flightmare".equals(speciesOf(species))) {
			return false;
		}
		BerkFire fire = berkFire(species);
		return fire == BerkFire.BREATH || fire == BerkFire.PROJECTILE;
	}

	/**
	 * Unlike kindOf, this compares the namespace exactly, so "DragonsOfBerk" gives null. The check
	 * normalizes the path, but the path is returned exactly as given.
	 */
	public static String chargeSpeciesOf(String namespace, String path) {
		if (namespace == null || path == null) {
			return null;
		}
		if (!BERK_NS.equals(namespace)) {
			return null;
		}
		return berkChargeable(path) ? path : null;
	}
	
	/**
	 * Unknown species share the default of 3 shots.
	 */
	public static int berkShotAllowance(String species) {
		switch (speciesOf(species)) {
		case "night_fury":
			return 6;
		case "light_fury":
		case "night_light":
			return 5;
		case "triple_stryke":
		case "monstrous_nightmare":
		case "zippleback":
		case "skrill":
		case "deadly_nadder":
			return 4;
		case "terrible_terror":
		case "stormcutter":
		case "gronckle":
		default:
			return 3;
		}
	}
	
	public static boolean berkFreezesMotion(String species) {
		return berkParalyzesOnSting(species);
	}

	/**
	 * Needs the player on the ground, sneaking, not moving, and sneaking for at least 60 ticks.
	 */
	public static boolean berkSitting(boolean onGround, boolean sneaking, boolean moving, int sneakTicks) {
		return onGround && sneaking && !moving && sneakTicks >= BERK_SIT_HOLD_TICKS;
	}
	
	public static boolean isGronckle(String species) {
		return "gronckle".equals(speciesOf(species));
	}
	
	/**
	 * Accepts both spellings, unlike berkFire and the other BERK switches.
	 */
	public static boolean isDeadlyNadder(String species) {
		String s = speciesOf(species);
		return "deadly_nadder".equals(s) || "deadlynadder".equals(s);
	}
	
	/**
	 * Lowers the aim's vertical component by 0.2 for each unit of horizontal distance: deltas (3,
	 * 2, 4) give a horizontal distance of 5 and an aim Y of 2 - 1 = 1.0.
	 */
	public static double berkSpikeAimY(double deltaX, double deltaY, double deltaZ) {
		double horizontal = Math.sqrt(deltaX * deltaX + deltaZ * deltaZ);
		return deltaY - horizontal * BERK_NADDER_SPIKE_UPWARD_BIAS;
	}
	
	/**
	 * A width of zero or less falls back to 0.3. A half-width of 0.3 gives 0.3 + 0.25 + 0.05 =
	 * 0.6.
	 */
	public static double berkSpikeOriginOffset(double playerHalfWidth) {
		double half = playerHalfWidth > 0 ? playerHalfWidth : 0.3D;
		return half + BERK_SPIKE_ARROW_HALF_WIDTH + BERK_SPIKE_ORIGIN_EPSILON;
	}
	
	/**
	 * Maps species to (variant index to skin name). It is built during class initialization from
	 * berkVariantTable, and the outer map is unmodifiable.
	 */
	private static final Map<String, LinkedHashMap<Integer, String>> BERK_VARIANTS = berkVariantTable();
	
	/**
	 * Reads arguments as alternating Integer and String pairs. A dangling last element is ignored,
	 * and a wrong type throws ClassCastException while the class initializes. LinkedHashMap keeps
	 * the listed order.
	 */
	private static LinkedHashMap<Integer, String> berkSkin(Object... pairs) {
		LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put((Integer) pairs[i], (String) pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Indices are not always contiguous: night_fury jumps from 6 to 101 and night_light skips 10.
	 * Callers should iterate berkVariantIndices rather than 0..count-1.
	 */
	private static Map<String, LinkedHashMap<Integer, String>> berkVariantTable() {
		Map<String, LinkedHashMap<Integer, String>> m = new HashMap<String, LinkedHashMap<Integer, String>>();
		m.put("deadly_nadder", berkSkin(0, "stormfly", 1, "deadly_nadder", 2, "kingstail", 3, "scardian",
				4, "springshedder", 5, "hjarta", 6, "bork_week", 7, "flystorm", 8, "hjaldr", 9, "barklethorn",
				10, "lethal_lancebeak", 11, "seedling_stormpest"));
		m.put("gronckle", berkSkin(0, "meatlug", 1, "hjarta", 2, "junior_tuffnut_junior", 3, "gronckle",
				4, "cheesemonger", 5, "exiled", 6, "rubblegrubber", 7, "barn", 8, "crubble", 9, "yawnckle"));
		m.put("light_fury", berkSkin(0, "light_fury", 1, "sveinn", 2, "drottinn", 3, "grogaldr",
				4, "drottinn_grogaldr", 5, "sveinn_grogaldr"));
		m.put("monstrous_nightmare", berkSkin(0, "hookfang", 1, "mountain", 2, "bloodroot", 3, "fangmaster",
				4, "burlystorm", 5, "wolfsbane", 6, "exiled", 7, "hellebore", 8, "carnation", 9, "cardinal",
				10, "sunfyre", 11, "rainbow", 12, "tsukarion", 13, "fanghook"));
		m.put("night_fury", berkSkin(0, "night_fury", 1, "sentinel", 2, "karma", 3, "arsian",
				4, "svartr", 5, "albino", 6, "nebula", 101, "toothless"));
		m.put("night_light", berkSkin(0, "dart", 1, "pouncer", 2, "ruffrunner", 3, "leopard", 4, "dusk",
				5, "appaloosa", 6, "skydancer", 7, "nightdancer", 8, "iridescence", 9, "ashwing", 11, "harlequeen"));
		m.put("skrill", berkSkin(0, "skrill", 1, "stormshadow", 2, "icebane", 3, "fryrir", 4, "crimson",
				5, "nemesis", 6, "tempest", 7, "pickle", 8, "zen", 9, "spark", 10, "albino", 11, "moonshock", 12, "spring_storm"));
		m.put("speed_stinger", berkSkin(0, "speed_stinger", 1, "floutscout", 2, "ice_breaker", 3, "sweet_sting"));
		m.put("speed_stinger_leader", berkSkin(0, "speed_stinger_leader", 1, "floutscout_leader",
				2, "ice_breaker_leader", 3, "sweet_sting_leader"));
		m.put("stinger", berkSkin(0, "wildroar", 1, "mudsmasher", 2, "sandscorcher",
				3, "badlands", 4, "kingly", 5, "coastal_predator"));
		m.put("stormcutter", berkSkin(0, "cloudjumper", 1, "scorched", 2, "parchment", 3, "beetle",
				4, "glacier", 5, "albino", 6, "magma", 7, "verdant", 8, "lavender"));
		m.put("terrible_terror", berkSkin(0, "terrible_terror", 1, "blar", 2, "sneaky", 3, "terror",
				4, "sharpshot", 5, "iggy", 6, "pain", 7, "head", 8, "chomp"));
		m.put("triple_stryke", berkSkin(0, "champion", 1, "eclipser", 2, "nikora_triple_stryke", 3,
				"starstreak", 4, "triple_stryke", 5, "spyro", 6, "blue", 7, "boreas", 8, "sleuther", 9, "rosethorn"));
		m.put("zippleback", berkSkin(0, "pistill", 1, "sandr", 2, "fart_n_sniff", 3, "hodd", 4, "hjarta",
				5, "exiled", 6, "whip_n_lash", 7, "leaf_n_bark", 8, "purple_n_nurple", 9, "hamfeist", 10, "kandy_n_kane"));
		m.put("flightmare", berkSkin(0, "flightmare", 1, "comet", 2, "abyss", 3, "spectre", 4, "ember"));
		m.put("deathgripper", berkSkin(0, "deathgripper", 1, "coldwind", 2, "volcanic", 3, "venom", 4, "albino", 5, "emperor"));
		return Collections.unmodifiableMap(m);
	}

	/**
	 * Returns keys in table order, as a new array on each call; an unknown species gives an empty
	 * array.
	 */
	public static int[] berkVariantIndices(String species) {
		java.util.LinkedHashMap<Integer, String> skins = BERK_VARIANTS.get(speciesOf(species));
		if (skins == null) {
			return new int[0];
		}
		int[] out = new int[skins.size()];
		int i = 0;
		for (Integer index : skins.keySet()) {
			out[i++] = index;
		}
		return out;
	}

	/**
	 * Returns null for an unknown species or for an index missing from its table, e.g. night_fury
	 * variant 7.
	 */
	public static String berkVariantName(String species, int variant) {
		java.util.LinkedHashMap<Integer, String> skins = BERK_VARIANTS.get(speciesOf(species));
		return skins == null ? null : skins.get(variant);
	}

	public static int berkVariantCount(String species) {
		java.util.LinkedHashMap<Integer, String> skins = BERK_VARIANTS.get(speciesOf(species));
		return skins == null ? 0 : skins.size();
	}

	/**
	 * True only with at least two skins; every species in the table has more than two, and unknown
	 * species have 0.
	 */
	public static boolean berkHasVariants(String species) {
		return berkVariantCount(species) > 1;
	}

	/**
	 * Only the zippleback of each family counts, with BOOK input matched through its canonical
	 * spelling.
	 */
	public static boolean selfGasSpecies(String namespace, String species) {
		Kind kind = kindOf(namespace);
		String sp = speciesOf(species);
		if (kind == Kind.BERK) {
			return "zippleback".equals(sp);
		}
		if (kind == Kind.BOOK) {
			return "hideous_zippleback".equals(bookCanonicalSpecies(sp));
		}
		return false;
	}
	
}

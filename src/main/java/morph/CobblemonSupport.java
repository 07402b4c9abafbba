package morph;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Cobblemon compat. Every Pokémon is the one entity type {@code cobblemon:pokemon}; the species
 * lives in the variant NBT under {@code Pokemon.Species} (the same layout the Pokémon entity saves),
 * so a morph variant is a species. Species data (types, base stats, abilities, moves, hitbox) is
 * read from Cobblemon's species registry by reflection and cached per species; nothing of
 * Cobblemon is imported. Without Cobblemon every lookup answers "unknown": empty names and sets,
 * 0 stats (the caller keeps its own value), multipliers of 1 and no effects.
 */
public final class CobblemonSupport {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String COBBLEMON_MODID = "cobblemon";

    /** Compound of the Pokémon inside the entity NBT and inside a morph variant. */
    private static final String NBT_POKEMON = "Pokemon";
    private static final String NBT_SPECIES = "Species";
    /** Per-variant body size written by buildVariantNbtFromSpecies. */
    private static final String NBT_DATA = "CobblemonData";
    private static final String NBT_WIDTH = "Width";
    private static final String NBT_HEIGHT = "Height";
    private static final String NBT_MOVESET = "MoveSet";
    private static final String NBT_MOVE_NAME = "MoveName";

    private static final String SPECIES_REGISTRY = "com.cobblemon.mod.common.api.pokemon.PokemonSpecies";
    private static final String MOVES_REGISTRY = "com.cobblemon.mod.common.api.moves.Moves";
    private static final String POKEMON_ENTITY = "com.cobblemon.mod.common.entity.pokemon.PokemonEntity";
    private static final String POSE_TYPE = "com.cobblemon.mod.common.entity.PoseType";

    private static Boolean loaded;

    private CobblemonSupport() {
    }

    // ==================== SETUP / IDENTITY ====================

    /**
     * Called once at common setup. Only logs whether the species registry is reachable; a missing
     * mod or class is not an error.
     */
    public static void init() {
        if (!isLoaded()) {
            LOGGER.debug("[CobblemonSupport] Cobblemon not loaded, Pokémon morphs disabled");
            return;
        }
        if (registry(SPECIES_REGISTRY) == null) {
            LOGGER.warn("[CobblemonSupport] Cobblemon is loaded but its species registry was not found");
        } else {
            LOGGER.info("[CobblemonSupport] Cobblemon found, Pokémon species morphs enabled");
        }
    }

    /** The first answer is cached for the rest of the run, including false after an exception. */
    public static boolean isLoaded() {
        Boolean cached = loaded;
        if (cached != null) {
            return cached;
        }
        boolean result;
        try {
            result = ModList.get() != null && ModList.get().isLoaded(COBBLEMON_MODID);
        } catch (Throwable ignored) {
            result = false;
        }
        loaded = result;
        return result;
    }

    /** The Pokémon carrier type, decided from the registry id alone. */
    public static boolean isCobblemonType(EntityType<?> type) {
        if (type == null) {
            return false;
        }
        try {
            ResourceLocation key = EntityType.m_20613_(type);
            return key != null && MorphAbilityRouting.isPokemon(key.m_135827_(), key.m_135815_());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Null when the type is not registered (Cobblemon absent). */
    public static EntityType<?> pokemonType() {
        try {
            ResourceLocation id = new ResourceLocation(COBBLEMON_MODID, "pokemon");
            return ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean isKnownSpecies(String species) {
        return info(species) != null;
    }

    /**
     * Variant NBT of a species: {@code Pokemon.Species} plus, when the species is known, its body
     * size under {@code CobblemonData}. Null for a blank species.
     */
    public static CompoundTag buildVariantNbtFromSpecies(String species) {
        String id = normalizeSpecies(species);
        if (id.isEmpty()) {
            return null;
        }
        CompoundTag out = new CompoundTag();
        CompoundTag pokemon = new CompoundTag();
        pokemon.m_128359_(NBT_SPECIES, id);
        out.m_128365_(NBT_POKEMON, pokemon);
        SpeciesInfo info = info(id);
        if (info != null && info.width > 0f && info.height > 0f) {
            CompoundTag data = new CompoundTag();
            data.m_128350_(NBT_WIDTH, info.width);
            data.m_128350_(NBT_HEIGHT, info.height);
            out.m_128365_(NBT_DATA, data);
        }
        return out;
    }

    // ==================== SPECIES DATA ====================

    /** The species id stored in an entity or variant NBT; "" when there is none. */
    public static String speciesIdFromEntityNbt(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128441_(NBT_POKEMON)) {
            return "";
        }
        try {
            return nbt.m_128469_(NBT_POKEMON).m_128461_(NBT_SPECIES).trim();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Species of the player's current Pokémon morph; "" when the player is not one. */
    public static String activeSpecies(Player player) {
        if (player == null) {
            return "";
        }
        try {
            IMorphCapability cap = player.getCapability(MorphCapabilityProvider.MORPH_CAP).orElse(null);
            if (cap == null || !isCobblemonType(cap.getCurrentMorph())) {
                return "";
            }
            MorphVariant variant = cap.getCurrentVariant();
            return variant == null ? "" : speciesIdFromEntityNbt(variant.getNbtData());
        } catch (Throwable t) {
            return "";
        }
    }

    /** Cobblemon's translated name when it has one, else the id path made readable. */
    public static String speciesName(String species) {
        SpeciesInfo info = info(species);
        if (info != null && info.displayName != null && !info.displayName.isEmpty()) {
            return info.displayName;
        }
        return humanize(pathOf(normalizeSpecies(species)));
    }

    /**
     * The fallback for every type but the Pokémon carrier. The carrier's own name is only a
     * placeholder, so a blank or untranslated fallback becomes "Pokémon".
     */
    public static String nameOrFallback(EntityType<?> type, String fallback) {
        if (!isCobblemonType(type)) {
            return fallback;
        }
        if (fallback == null || fallback.isBlank() || fallback.startsWith("entity.")) {
            return "Pokémon";
        }
        return fallback;
    }

    /** National dex number; 0 when unknown. */
    public static int pokedexNumber(String species) {
        SpeciesInfo info = info(species);
        return info == null ? 0 : info.dex;
    }

    /** Lower-case type names, primary first; empty when unknown. */
    public static Set<String> elementalTypes(String species) {
        SpeciesInfo info = info(species);
        return info == null ? Collections.emptySet() : Collections.unmodifiableSet(info.types);
    }

    /** Display name of the species' first ability; null when unknown. */
    public static String speciesAbilityName(String species) {
        SpeciesInfo info = info(species);
        if (info == null || info.abilities.isEmpty()) {
            return null;
        }
        String name = info.abilities.get(0);
        try {
            String translated = Component.m_237115_("cobblemon.ability." + name).getString();
            if (translated != null && !translated.startsWith("cobblemon.ability.")) {
                return translated;
            }
        } catch (Throwable ignored) {
        }
        return humanize(name);
    }

    /**
     * Passive morph abilities from the typing and base speed: fire types and Flash Fire ignore
     * fire, water types breathe water, flying types fly, ghost and dark types see in the dark;
     * base speed 100+ is fast, 130+ very fast, 30 or less slow.
     */
    public static Set<MorphAbility> abilitiesForSpecies(String species) {
        Set<MorphAbility> out = EnumSet.noneOf(MorphAbility.class);
        SpeciesInfo info = info(species);
        if (info == null) {
            return out;
        }
        if (info.types.contains("fire") || info.abilities.contains("flashfire")) out.add(MorphAbility.FIRE_IMMUNE);
        if (info.types.contains("water")) out.add(MorphAbility.WATER_BREATHING);
        if (info.types.contains("flying")) out.add(MorphAbility.FLY);
        if (info.types.contains("ghost") || info.types.contains("dark")) out.add(MorphAbility.NIGHT_VISION);
        int speed = info.stat("SPEED");
        if (speed >= 130) out.add(MorphAbility.VERY_FAST);
        else if (speed >= 100) out.add(MorphAbility.FAST);
        else if (speed > 0 && speed <= 30) out.add(MorphAbility.SLOW);
        return out;
    }

    /** Body size from the variant NBT; null when the variant carries none. */
    public static EntityDimensions variantDimensions(CompoundTag nbt) {
        if (nbt == null || !nbt.m_128441_(NBT_DATA)) {
            return null;
        }
        CompoundTag data = nbt.m_128469_(NBT_DATA);
        float w = data.m_128457_(NBT_WIDTH);
        float h = data.m_128457_(NBT_HEIGHT);
        if (!(w > 0f) || !(h > 0f)) {
            return null;
        }
        return EntityDimensions.m_20395_(w, h);
    }

    // ==================== STATS ====================
    // 0 means "no value" and the caller keeps the mob's own stat.

    /** Base HP × 0.4, within 4..100 (Pikachu 14, Snorlax 64). */
    public static float maxHealthForSpecies(String species) {
        int hp = statOf(species, "HP");
        return hp <= 0 ? 0f : clamp(hp * 0.4f, 4f, 100f);
    }

    /** The higher attack stat / 10, within 1..20. */
    public static float attackDamageForSpecies(String species) {
        int atk = Math.max(statOf(species, "ATTACK"), statOf(species, "SPECIAL_ATTACK"));
        return atk <= 0 ? 0f : clamp(atk / 10f, 1f, 20f);
    }

    /** Defence / 10, at most 20. */
    public static float armorForSpecies(String species) {
        int def = statOf(species, "DEFENCE");
        return def <= 0 ? 0f : Math.min(def / 10f, 20f);
    }

    /** Special defence / 25, at most 8. */
    public static float armorToughnessForSpecies(String species) {
        int spDef = statOf(species, "SPECIAL_DEFENCE");
        return spDef <= 0 ? 0f : Math.min(spDef / 25f, 8f);
    }

    /** Base speed / 80, within 0.6..1.6; 1 when unknown. */
    public static double movementSpeedMultiplier(String species) {
        int speed = statOf(species, "SPEED");
        return speed <= 0 ? 1.0 : clamp(speed / 80f, 0.6f, 1.6f);
    }

    // ==================== MOVES AND SKILLS ====================

    /**
     * The morph's attack: the strongest known move (else the signature move, else the primary
     * type) decides the element; the nearest mob in the aim cone takes damage from the move's
     * power and the element's hit effect. False without a species or off the server.
     */
    public static boolean performSpeciesMove(Player player, CompoundTag pokemonNbt) {
        if (player == null || pokemonNbt == null || player.m_9236_().m_5776_()) {
            return false;
        }
        String species = pokemonNbt.m_128461_(NBT_SPECIES);
        if (species.isEmpty()) {
            return false;
        }
        String move = strongestMoveName(pokemonNbt);
        if (move == null) move = signatureMoveName(species);
        MoveInfo mi = move == null ? null : moveInfo(move);
        SpeciesInfo info = info(species);
        String element = mi != null && mi.element != null ? mi.element
                : (info != null && !info.types.isEmpty() ? info.types.iterator().next() : "normal");
        double power = mi != null && mi.power > 0 ? mi.power : 40.0;
        float damage = clamp((float) (power / 10.0), 2f, 12f);

        LivingEntity target = lookTarget(player, 6.0);
        if (target != null) {
            target.m_6469_(player.m_269291_().m_269333_(player), damage);
            elementHit(target, element, 1.0f);
            fx(player, particleFor(element), 16, target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0), 0.3, 0.05);
        } else {
            Vec3 front = player.m_20299_(1.0f).m_82549_(player.m_20154_().m_82490_(2.0));
            fx(player, particleFor(element), 12, front, 0.3, 0.05);
        }
        player.m_5496_(SoundEvents.f_12317_, 0.8f, 1.1f);
        return true;
    }

    /** Highest-power move of the saved move set; without move data the first one; null if none. */
    public static String strongestMoveName(CompoundTag pokemonNbt) {
        List<String> moves = moveNames(pokemonNbt);
        if (moves.isEmpty()) {
            return null;
        }
        String best = null;
        double bestPower = -1;
        for (String m : moves) {
            MoveInfo mi = moveInfo(m);
            double p = mi == null ? 0 : mi.power;
            if (p > bestPower) {
                bestPower = p;
                best = m;
            }
        }
        return best;
    }

    /**
     * Strongest level-up move of the species; without learnset data a plain move of the primary
     * type; null when the species is unknown.
     */
    public static String signatureMoveName(String species) {
        SpeciesInfo info = info(species);
        if (info == null) {
            return null;
        }
        if (info.signatureMove != null) {
            return info.signatureMove;
        }
        String type = info.types.isEmpty() ? "normal" : info.types.iterator().next();
        return TYPE_MOVES.getOrDefault(type, "tackle");
    }

    /** Cobblemon's lang key of a move ({@code cobblemon.move.<name>}). */
    public static Component moveComponent(String moveName) {
        String name = moveName == null ? "tackle" : moveName.trim().toLowerCase(Locale.ROOT);
        return Component.m_237115_("cobblemon.move." + name);
    }

    /** The signature move, Tackle when there is none. */
    public static Component signatureMoveComponent(String species) {
        return moveComponent(signatureMoveName(species));
    }

    /**
     * Kind of the sneak skill, from the types (primary first): psychic teleports, fairy heals,
     * ground digs, flying flies, water surfs, electric flashes, fighting and rock shove.
     */
    public static CobblemonAbilityPolicy.Skill speciesSkill(String species) {
        SpeciesInfo info = info(species);
        if (info == null) {
            return CobblemonAbilityPolicy.Skill.NONE;
        }
        for (String t : info.types) {
            switch (t) {
                case "psychic": return CobblemonAbilityPolicy.Skill.TELEPORT;
                case "fairy": return CobblemonAbilityPolicy.Skill.HEAL;
                case "ground": return CobblemonAbilityPolicy.Skill.DIG;
                case "flying": return CobblemonAbilityPolicy.Skill.FLY;
                case "water": return CobblemonAbilityPolicy.Skill.SURF;
                case "electric": return CobblemonAbilityPolicy.Skill.FLASH;
                case "fighting", "rock": return CobblemonAbilityPolicy.Skill.STRENGTH;
                default: break;
            }
        }
        return CobblemonAbilityPolicy.Skill.NONE;
    }

    /** {@code morph.ability.cobblemon.skill.<kind>}. */
    public static Component specialSkillComponent(String species) {
        return Component.m_237115_("morph.ability.cobblemon.skill."
                + speciesSkill(species).name().toLowerCase(Locale.ROOT));
    }

    /** Runs the sneak skill; false for NONE or off the server (no cooldown then). */
    public static boolean speciesSpecialSkill(Player player, String species) {
        if (player == null || player.m_9236_().m_5776_()) {
            return false;
        }
        CobblemonAbilityPolicy.Skill skill = speciesSkill(species);
        Vec3 look = player.m_20154_();
        switch (skill) {
            case TELEPORT -> {
                Vec3 from = player.m_20182_();
                Vec3 to = from.m_82549_(new Vec3(look.f_82479_, 0, look.f_82481_).m_82490_(8.0));
                fx(player, ParticleTypes.f_123810_, 24, from.m_82520_(0, 1.0, 0), 0.4, 0.2);
                player.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
                player.m_183634_();
                fx(player, ParticleTypes.f_123810_, 24, to.m_82520_(0, 1.0, 0), 0.4, 0.2);
            }
            case HEAL -> {
                player.m_5634_(6.0f);
                effect(player, MobEffects.f_19605_, 100, 0);
                fx(player, ParticleTypes.f_123750_, 12, player.m_20182_().m_82520_(0, 1.0, 0), 0.5, 0.02);
            }
            case DIG -> {
                effect(player, MobEffects.f_19609_, 100, 0);
                effect(player, MobEffects.f_19606_, 100, 1);
                fx(player, ParticleTypes.f_123796_, 20, player.m_20182_(), 0.6, 0.02);
            }
            case FLY -> {
                player.m_20334_(look.f_82479_ * 0.6, 1.0, look.f_82481_ * 0.6);
                player.f_19864_ = true;
                player.m_183634_();
                effect(player, MobEffects.f_19591_, 160, 0);
                fx(player, ParticleTypes.f_123796_, 16, player.m_20182_(), 0.5, 0.02);
            }
            case SURF -> {
                effect(player, MobEffects.f_19596_, 200, 1);
                effect(player, MobEffects.f_19608_, 400, 0);
                fx(player, ParticleTypes.f_123795_, 20, player.m_20182_(), 0.6, 0.05);
            }
            case FLASH -> {
                for (LivingEntity t : around(player, 6.0)) {
                    effect(t, MobEffects.f_19610_, 80, 0);
                    effect(t, MobEffects.f_19619_, 200, 0);
                }
                fx(player, ParticleTypes.f_175830_, 30, player.m_20182_().m_82520_(0, 1.0, 0), 1.5, 0.1);
            }
            case STRENGTH -> {
                for (LivingEntity t : around(player, 3.5)) {
                    if (!inCone(player, t, look, 0.3)) continue;
                    t.m_6469_(player.m_269291_().m_269333_(player), 4.0f);
                    Vec3 dir = t.m_20182_().m_82546_(player.m_20182_());
                    double len = Math.max(Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_), 0.01);
                    t.m_20334_(dir.f_82479_ / len * 1.4, 0.4, dir.f_82481_ / len * 1.4);
                    t.f_19864_ = true;
                }
                fx(player, ParticleTypes.f_123797_, 16, player.m_20182_().m_82549_(look.m_82490_(1.5)), 0.4, 0.05);
            }
            default -> {
                return false;
            }
        }
        player.m_5496_(SoundEvents.f_12317_, 0.8f, 1.3f);
        return true;
    }

    // ==================== COMBAT ====================

    /** Element of a damage source from its message id; null when it has none. */
    public static String elementFromDamageSource(DamageSource source) {
        if (source == null) {
            return null;
        }
        String id;
        try {
            id = source.m_19385_();
        } catch (Throwable t) {
            return null;
        }
        if (id == null) {
            return null;
        }
        return switch (id) {
            case "inFire", "onFire", "lava", "hotFloor", "fireball", "unattributedFireball" -> "fire";
            case "lightningBolt" -> "electric";
            case "freeze" -> "ice";
            case "drown" -> "water";
            case "cactus", "sweetBerryBush" -> "grass";
            case "dragonBreath" -> "dragon";
            case "wither", "witherSkull" -> "ghost";
            case "fallingBlock", "fallingStalactite", "stalagmite" -> "rock";
            case "anvil" -> "steel";
            default -> null;
        };
    }

    /**
     * Absorbing abilities take the hit as healing: Flash Fire (fire), Water Absorb / Dry Skin /
     * Storm Drain (water), Volt Absorb / Lightning Rod / Motor Drive (electric), Sap Sipper
     * (grass).
     */
    public static boolean absorbsDamage(String species, DamageSource source) {
        String element = elementFromDamageSource(source);
        SpeciesInfo info = info(species);
        if (element == null || info == null) {
            return false;
        }
        for (String ability : info.abilities) {
            if (element.equals(ABSORBING_ABILITIES.get(ability))) {
                return true;
            }
        }
        return false;
    }

    /** Small burst of the element's particles and a fizz; server only. */
    public static void showImmuneFx(Player player, String element) {
        if (player == null) {
            return;
        }
        fx(player, particleFor(element), 10, player.m_20182_().m_82520_(0, 1.0, 0), 0.4, 0.02);
        player.m_5496_(SoundEvents.f_12317_, 0.4f, 1.6f);
    }

    /** Sturdy: a lethal hit at full health leaves the player at 1 HP. */
    public static boolean shouldSurviveLethal(Player player, String species, float amount) {
        if (player == null) {
            return false;
        }
        SpeciesInfo info = info(species);
        return info != null && info.abilities.contains("sturdy")
                && player.m_21223_() >= player.m_21233_() && amount >= player.m_21223_();
    }

    /**
     * Type effectiveness of the source's element against the species' types (the product over
     * both types). 1 when there is no element or the species is unknown.
     */
    public static float damageTakenMultiplier(Player player, String species, DamageSource source) {
        String element = elementFromDamageSource(source);
        SpeciesInfo info = info(species);
        if (element == null || info == null) {
            return 1f;
        }
        float mult = 1f;
        for (String t : info.types) {
            mult *= effectiveness(element, t);
        }
        return mult;
    }

    /** Hit effect of the species' primary type on the target, at a 30% chance. */
    public static void applyTypeHitEffects(LivingEntity target, String species) {
        SpeciesInfo info = info(species);
        if (target == null || info == null || info.types.isEmpty() || target.m_9236_().m_5776_()) {
            return;
        }
        if (target.m_217043_().m_188501_() >= 0.3f) {
            return;
        }
        elementHit(target, info.types.iterator().next(), 0.5f);
    }

    /**
     * Huge Power / Pure Power ×1.5; Blaze, Torrent, Overgrow and Swarm ×1.5 at a third of the
     * health or less. 1 otherwise.
     */
    public static float attackPowerMultiplier(Player attacker, String species) {
        SpeciesInfo info = info(species);
        if (attacker == null || info == null) {
            return 1f;
        }
        float mult = 1f;
        if (info.abilities.contains("hugepower") || info.abilities.contains("purepower")) {
            mult *= 1.5f;
        }
        boolean pinch = attacker.m_21223_() <= attacker.m_21233_() / 3f;
        if (pinch && (info.abilities.contains("blaze") || info.abilities.contains("torrent")
                || info.abilities.contains("overgrow") || info.abilities.contains("swarm"))) {
            mult *= 1.5f;
        }
        return mult;
    }

    // ==================== CLIENT ANIMATION ====================

    /** Animation clock per player entity id, advanced by the species' time scale. */
    private static final Map<Integer, Double> ANIM_TIME = new ConcurrentHashMap<>();
    /** Pose last written per player entity id, so an unchanged pose is not written again. */
    private static final Map<Integer, String> STATE_POSE = new ConcurrentHashMap<>();
    /** Species whose cry last played per player entity id. */
    private static final Map<Integer, String> LAST_CRY = new ConcurrentHashMap<>();
    /** Ticks the player has stood still per player entity id. */
    private static final Map<Integer, Integer> PASSIVE_TICKS = new ConcurrentHashMap<>();

    /** Ground and water state of the player onto the fake; flying species float while the player flies. */
    public static void syncMovementToFake(Player player, LivingEntity fake, String species) {
        if (player == null || fake == null) {
            return;
        }
        try {
            fake.m_6853_(player.m_20096_());
            fake.m_20282_(player.m_6069_());
            fake.m_6858_(player.m_20142_());
            SpeciesInfo info = info(species);
            boolean flying = player.m_150110_().f_35935_ || player.m_21255_();
            fake.m_20242_(flying && info != null && info.types.contains("flying"));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes Cobblemon's pose (stand, walk, swim, float, fly, hover, sleep) from the player's
     * state into the fake's synced data. Walk drops back to stand only after 3 still ticks, so a
     * short stop does not flicker. No-op without Cobblemon.
     */
    public static void syncStateAnimations(Player player, LivingEntity fake, String species) {
        if (player == null || fake == null) {
            return;
        }
        int id = player.m_19879_();
        boolean moving = MowzieWalkState.isMoving(player.m_20184_());
        int still = moving ? 0 : PASSIVE_TICKS.merge(id, 1, Integer::sum);
        if (moving) PASSIVE_TICKS.put(id, 0);
        String pose;
        if (player.m_5803_()) {
            pose = "SLEEP";
        } else if (player.m_20069_()) {
            pose = moving ? "SWIM" : "FLOAT";
        } else if (player.m_150110_().f_35935_ || player.m_21255_()) {
            pose = moving ? "FLY" : "HOVER";
        } else {
            pose = moving || still < 3 ? "WALK" : "STAND";
        }
        if (pose.equals(STATE_POSE.get(id))) {
            return;
        }
        if (writePose(fake, pose)) {
            STATE_POSE.put(id, pose);
        }
    }

    /** Advances the fake's animation clock by {@code scale} per tick instead of 1. */
    public static void applyAnimationTimeScale(Player player, LivingEntity fake, float scale) {
        if (player == null || fake == null) {
            return;
        }
        int id = player.m_19879_();
        double s = scale > 0f ? scale : 1.0;
        double time = ANIM_TIME.getOrDefault(id, (double) fake.f_19797_) + s;
        ANIM_TIME.put(id, time);
        fake.f_19797_ = (int) time;
    }

    /** Idle animation speed: big bodies move slower, 1/√height within 0.6..1.6; 1 when unknown. */
    public static float walkAnimSpeedScale(String species) {
        SpeciesInfo info = info(species);
        if (info == null || !(info.height > 0f)) {
            return 1f;
        }
        return clamp((float) (1.0 / Math.sqrt(info.height)), 0.6f, 1.6f);
    }

    /** Leg swing amount from base speed: 0.8 + speed/250, at most 1.4; 1 when unknown. */
    public static float animationSpeedMultiplier(String species) {
        int speed = statOf(species, "SPEED");
        return speed <= 0 ? 1f : clamp(0.8f + speed / 250f, 0.8f, 1.4f);
    }

    /** Steps per block: small bodies step more often, 1/√height within 0.5..2; 1 when unknown. */
    public static float walkAnimPhaseScale(String species) {
        SpeciesInfo info = info(species);
        if (info == null || !(info.height > 0f)) {
            return 1f;
        }
        return clamp((float) (1.0 / Math.sqrt(info.height)), 0.5f, 2f);
    }

    /** Plays {@code cobblemon:pokemon.<name>.cry} once when the player's species changes. */
    public static void playCryOnSpeciesChange(Player player, String species) {
        if (player == null || species == null || species.isEmpty()) {
            return;
        }
        int id = player.m_19879_();
        if (species.equals(LAST_CRY.put(id, species))) {
            return;
        }
        try {
            ResourceLocation soundId = new ResourceLocation(COBBLEMON_MODID,
                    "pokemon." + pathOf(normalizeSpecies(species)) + ".cry");
            if (!ForgeRegistries.SOUND_EVENTS.containsKey(soundId)) {
                return;
            }
            SoundEvent cry = ForgeRegistries.SOUND_EVENTS.getValue(soundId);
            if (cry != null) {
                // A local sound, so the cry of another player's morph is heard too.
                player.m_9236_().m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        cry, SoundSource.NEUTRAL, 0.8f, 1.0f, false);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void clearAnimScale(int entityId) {
        ANIM_TIME.remove(entityId);
    }

    public static void clearStateAnimations(int entityId) {
        STATE_POSE.remove(entityId);
        LAST_CRY.remove(entityId);
    }

    public static void clearPassiveTicks(int entityId) {
        PASSIVE_TICKS.remove(entityId);
    }

    // ==================== SPECIES LOOKUP (reflection) ====================

    /** What the morph needs of a species, read once. */
    private static final class SpeciesInfo {
        String displayName;
        int dex;
        final Set<String> types = new LinkedHashSet<>();
        final Map<String, Integer> stats = new HashMap<>();
        /** Ability names, lower case without separators ("flashfire"). */
        final List<String> abilities = new ArrayList<>();
        float width;
        float height;
        String signatureMove;

        int stat(String name) {
            Integer v = stats.get(name);
            return v == null ? 0 : v;
        }
    }

    private static final class MoveInfo {
        double power;
        String element;
    }

    /** Only found species are cached: Cobblemon loads its species with the server's data. */
    private static final Map<String, SpeciesInfo> SPECIES = new ConcurrentHashMap<>();
    private static final Map<String, MoveInfo> MOVES = new ConcurrentHashMap<>();
    private static final Map<String, Object> REGISTRIES = new ConcurrentHashMap<>();
    private static final Set<String> MISSING_CLASSES = ConcurrentHashMap.newKeySet();

    private static SpeciesInfo info(String species) {
        String id = normalizeSpecies(species);
        if (id.isEmpty() || !isLoaded()) {
            return null;
        }
        SpeciesInfo cached = SPECIES.get(id);
        if (cached != null) {
            return cached;
        }
        Object registry = registry(SPECIES_REGISTRY);
        if (registry == null) {
            return null;
        }
        Object sp = null;
        try {
            sp = call(registry, "getByIdentifier", new ResourceLocation(namespaceOf(id), pathOf(id)));
        } catch (RuntimeException invalidId) {
            // Not a valid id; the name lookup below still runs.
        }
        if (sp == null) {
            sp = call(registry, "getByName", pathOf(id));
        }
        if (sp == null) {
            return null;
        }
        SpeciesInfo info = read(sp);
        SPECIES.put(id, info);
        return info;
    }

    private static SpeciesInfo read(Object sp) {
        SpeciesInfo info = new SpeciesInfo();
        try {
            Object translated = call(sp, "getTranslatedName");
            if (translated instanceof Component c) {
                String s = c.getString();
                if (s != null && !s.startsWith("cobblemon.")) info.displayName = s;
            }
            if (info.displayName == null && call(sp, "getName") instanceof String n) {
                info.displayName = n;
            }
            if (call(sp, "getNationalPokedexNumber") instanceof Number n) {
                info.dex = n.intValue();
            }
            addType(info, call(sp, "getPrimaryType"));
            addType(info, call(sp, "getSecondaryType"));
            if (call(sp, "getBaseStats") instanceof Map<?, ?> stats) {
                for (Map.Entry<?, ?> e : stats.entrySet()) {
                    if (!(e.getValue() instanceof Number n)) continue;
                    Object k = e.getKey();
                    String name = k instanceof Enum<?> en ? en.name() : String.valueOf(k);
                    info.stats.put(name.toUpperCase(Locale.ROOT), n.intValue());
                }
            }
            if (call(sp, "getAbilities") instanceof Iterable<?> pool) {
                for (Object potential : pool) {
                    Object template = call(potential, "getTemplate");
                    if (call(template, "getName") instanceof String n) {
                        info.abilities.add(n.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", ""));
                    }
                }
            }
            float scale = call(sp, "getBaseScale") instanceof Number n ? n.floatValue() : 1f;
            if (call(sp, "getHitbox") instanceof EntityDimensions dims) {
                info.width = dims.f_20377_ * scale;
                info.height = dims.f_20378_ * scale;
            }
            info.signatureMove = strongestLevelUpMove(call(call(sp, "getMoves"), "getLevelUpMoves"));
        } catch (Throwable t) {
            LOGGER.debug("[CobblemonSupport] species read failed: {}", t.toString());
        }
        return info;
    }

    private static void addType(SpeciesInfo info, Object type) {
        if (call(type, "getName") instanceof String n && !n.isEmpty()) {
            info.types.add(n.toLowerCase(Locale.ROOT));
        }
    }

    private static String strongestLevelUpMove(Object levelUp) {
        if (!(levelUp instanceof Map<?, ?> map)) {
            return null;
        }
        String best = null;
        double bestPower = 0;
        for (Object list : map.values()) {
            if (!(list instanceof Iterable<?> moves)) continue;
            for (Object move : moves) {
                double p = call(move, "getPower") instanceof Number n ? n.doubleValue() : 0;
                if (p > bestPower && call(move, "getName") instanceof String name) {
                    bestPower = p;
                    best = name;
                }
            }
        }
        return best;
    }

    /** Power and element of a move from Cobblemon's move registry; null when not found. */
    private static MoveInfo moveInfo(String name) {
        if (name == null || name.isEmpty() || !isLoaded()) {
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        MoveInfo cached = MOVES.get(key);
        if (cached != null) {
            return cached;
        }
        Object template = call(registry(MOVES_REGISTRY), "getByName", key);
        if (template == null) {
            return null;
        }
        MoveInfo mi = new MoveInfo();
        if (call(template, "getPower") instanceof Number n) mi.power = n.doubleValue();
        if (call(call(template, "getElementalType"), "getName") instanceof String t) {
            mi.element = t.toLowerCase(Locale.ROOT);
        }
        MOVES.put(key, mi);
        return mi;
    }

    /** Move names of a saved move set (a compound of move compounds, or a list of them). */
    private static List<String> moveNames(CompoundTag pokemonNbt) {
        List<String> out = new ArrayList<>();
        if (pokemonNbt == null || !pokemonNbt.m_128441_(NBT_MOVESET)) {
            return out;
        }
        Tag raw = pokemonNbt.m_128423_(NBT_MOVESET);
        if (raw instanceof CompoundTag set) {
            for (String k : set.m_128431_()) {
                String n = set.m_128469_(k).m_128461_(NBT_MOVE_NAME);
                if (!n.isEmpty()) out.add(n);
            }
        } else if (raw instanceof net.minecraft.nbt.ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                String n = list.m_128728_(i).m_128461_(NBT_MOVE_NAME);
                if (!n.isEmpty()) out.add(n);
            }
        }
        return out;
    }

    /** The Kotlin object behind a registry class (its INSTANCE field); null when absent. */
    private static Object registry(String className) {
        Object cached = REGISTRIES.get(className);
        if (cached != null || MISSING_CLASSES.contains(className)) {
            return cached;
        }
        try {
            Field f = Class.forName(className).getField("INSTANCE");
            Object inst = f.get(null);
            if (inst != null) {
                REGISTRIES.put(className, inst);
                return inst;
            }
        } catch (Throwable ignored) {
        }
        MISSING_CLASSES.add(className);
        return null;
    }

    /** Writes PokemonEntity.POSE_TYPE on the fake; false when the class or value is missing. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean writePose(LivingEntity fake, String pose) {
        if (!isLoaded() || MISSING_CLASSES.contains(POKEMON_ENTITY)) {
            return false;
        }
        try {
            Class<?> entityCls = Class.forName(POKEMON_ENTITY);
            if (!entityCls.isInstance(fake)) {
                return false;
            }
            Field f = entityCls.getDeclaredField("POSE_TYPE");
            f.setAccessible(true);
            Object accessor = f.get(null);
            Class<? extends Enum> poseCls = (Class<? extends Enum>) Class.forName(POSE_TYPE);
            Object value = Enum.valueOf(poseCls, pose);
            fake.m_20088_().m_135381_((net.minecraft.network.syncher.EntityDataAccessor) accessor, value);
            return true;
        } catch (ClassNotFoundException e) {
            MISSING_CLASSES.add(POKEMON_ENTITY);
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static final Map<String, Method> METHOD_CACHE = new ConcurrentHashMap<>();

    /** Public method by name and argument count; null target, missing method or failure give null. */
    private static Object call(Object target, String name, Object... args) {
        if (target == null) {
            return null;
        }
        String key = target.getClass().getName() + '#' + name + '/' + args.length;
        Method m = METHOD_CACHE.get(key);
        if (m == null) {
            for (Method candidate : target.getClass().getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
                    m = candidate;
                    break;
                }
            }
            if (m == null) {
                return null;
            }
            try {
                m.setAccessible(true);
            } catch (Throwable ignored) {
            }
            METHOD_CACHE.put(key, m);
        }
        try {
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    // ==================== TYPES ====================

    /** Plain move per type, for species whose learnset cannot be read. */
    private static final Map<String, String> TYPE_MOVES = Map.ofEntries(
            Map.entry("normal", "tackle"), Map.entry("fire", "ember"), Map.entry("water", "watergun"),
            Map.entry("electric", "thundershock"), Map.entry("grass", "vinewhip"), Map.entry("ice", "powdersnow"),
            Map.entry("fighting", "karatechop"), Map.entry("poison", "poisonsting"), Map.entry("ground", "mudslap"),
            Map.entry("flying", "gust"), Map.entry("psychic", "confusion"), Map.entry("bug", "bugbite"),
            Map.entry("rock", "rockthrow"), Map.entry("ghost", "lick"), Map.entry("dragon", "dragonbreath"),
            Map.entry("dark", "bite"), Map.entry("steel", "metalclaw"), Map.entry("fairy", "fairywind"));

    private static final Map<String, String> ABSORBING_ABILITIES = Map.of(
            "flashfire", "fire", "waterabsorb", "water", "dryskin", "water", "stormdrain", "water",
            "voltabsorb", "electric", "lightningrod", "electric", "motordrive", "electric", "sapsipper", "grass");

    /**
     * The type chart, for the attacking elements damage sources map to. Unlisted pairs are
     * neutral.
     */
    private static final Map<String, Map<String, Float>> CHART = Map.of(
            "fire", Map.of("fire", 0.5f, "water", 0.5f, "rock", 0.5f, "dragon", 0.5f,
                    "grass", 2f, "ice", 2f, "bug", 2f, "steel", 2f),
            "water", Map.of("water", 0.5f, "grass", 0.5f, "dragon", 0.5f, "fire", 2f, "ground", 2f, "rock", 2f),
            "electric", Map.of("electric", 0.5f, "grass", 0.5f, "dragon", 0.5f, "ground", 0f,
                    "water", 2f, "flying", 2f),
            "ice", Map.of("fire", 0.5f, "water", 0.5f, "ice", 0.5f, "steel", 0.5f,
                    "grass", 2f, "ground", 2f, "flying", 2f, "dragon", 2f),
            "grass", Map.of("fire", 0.5f, "grass", 0.5f, "poison", 0.5f, "flying", 0.5f, "bug", 0.5f,
                    "dragon", 0.5f, "steel", 0.5f, "water", 2f, "ground", 2f, "rock", 2f),
            "dragon", Map.of("steel", 0.5f, "fairy", 0f, "dragon", 2f),
            "ghost", Map.of("dark", 0.5f, "normal", 0f, "ghost", 2f, "psychic", 2f),
            "rock", Map.of("fighting", 0.5f, "ground", 0.5f, "steel", 0.5f,
                    "fire", 2f, "ice", 2f, "flying", 2f, "bug", 2f),
            "steel", Map.of("fire", 0.5f, "water", 0.5f, "electric", 0.5f, "steel", 0.5f,
                    "ice", 2f, "rock", 2f, "fairy", 2f));

    private static float effectiveness(String attack, String defend) {
        Map<String, Float> row = CHART.get(attack);
        if (row == null) {
            return 1f;
        }
        Float v = row.get(defend);
        return v == null ? 1f : v;
    }

    /** The element's hit effect; {@code strength} scales the durations. */
    private static void elementHit(LivingEntity target, String element, float strength) {
        if (element == null) {
            return;
        }
        int ticks = Math.max(20, Math.round(100 * strength));
        switch (element) {
            case "fire" -> target.m_20254_(Math.max(1, Math.round(4 * strength)));
            case "electric", "ice" -> effect(target, MobEffects.f_19597_, ticks, 1);
            case "poison" -> effect(target, MobEffects.f_19614_, ticks, 0);
            case "ghost", "dark" -> effect(target, MobEffects.f_19610_, ticks / 2, 0);
            case "psychic" -> effect(target, MobEffects.f_19604_, ticks, 0);
            case "fighting", "rock", "steel", "ground" -> effect(target, MobEffects.f_19613_, ticks, 0);
            case "water" -> target.m_7311_(0);
            default -> {
            }
        }
    }

    private static ParticleOptions particleFor(String element) {
        if (element == null) {
            return ParticleTypes.f_123797_;
        }
        return switch (element) {
            case "fire" -> ParticleTypes.f_123744_;
            case "ice" -> ParticleTypes.f_175821_;
            case "electric" -> ParticleTypes.f_175830_;
            case "water" -> ParticleTypes.f_123795_;
            case "ghost", "psychic" -> ParticleTypes.f_123810_;
            default -> ParticleTypes.f_123797_;
        };
    }

    // ==================== HELPERS ====================

    /** "Pikachu ", "pikachu" and "cobblemon:pikachu" all give "cobblemon:pikachu". */
    private static String normalizeSpecies(String species) {
        if (species == null) {
            return "";
        }
        String s = species.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) {
            return "";
        }
        return s.indexOf(':') >= 0 ? s : COBBLEMON_MODID + ":" + s;
    }

    private static String namespaceOf(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(0, colon) : COBBLEMON_MODID;
    }

    private static String pathOf(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    /** "mr_mime" gives "Mr Mime". */
    private static String humanize(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (String part : path.split("[_\\-]")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    private static int statOf(String species, String stat) {
        SpeciesInfo info = info(species);
        return info == null ? 0 : info.stat(stat);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static List<LivingEntity> around(Player p, double radius) {
        return p.m_9236_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(radius),
                e -> e != p && e.m_6084_() && !e.m_5833_() && !(e instanceof Player));
    }

    private static boolean inCone(Player p, LivingEntity t, Vec3 look, double cosMin) {
        Vec3 to = t.m_20191_().m_82399_().m_82546_(p.m_20299_(1.0f));
        double dist = to.m_82553_();
        if (dist < 0.2) return false;
        return to.m_82490_(1.0 / dist).m_82526_(look) >= cosMin;
    }

    /** Nearest mob within range whose direction is within about 41 degrees of the aim. */
    private static LivingEntity lookTarget(Player p, double range) {
        Vec3 look = p.m_20154_();
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity e : around(p, range)) {
            double dist = e.m_20191_().m_82399_().m_82546_(p.m_20299_(1.0f)).m_82553_();
            if (dist > range || !inCone(p, e, look, 0.75)) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }

    private static void effect(LivingEntity t, MobEffect effect, int duration, int amplifier) {
        t.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, true));
    }

    private static void fx(Player p, ParticleOptions options, int count, Vec3 center, double spread, double speed) {
        if (p.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(options, center.f_82479_, center.f_82480_, center.f_82481_,
                    count, spread, spread, spread, speed);
        }
    }
}

package morph;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One variant morph: a mob type plus the variant NBT that tells it apart (colour, age, profession,
 * an MCA villager, a Cobblemon species, an Ice and Fire dragon's colour and age, a Book of Dragons
 * DNA index, ...). Two variants are equal when type and variant key match. The static part holds
 * the variant catalogue rules; the NBT keys are the ones MorphVariantHandler applies to a fake
 * entity.
 */
public class MorphVariant {

    /** Stats of an Ice and Fire dragon at one age, read from a probe dragon. */
    public static class DragonData {
        public final float renderSize;
        public final float width;
        public final float height;
        public final float eyeHeight;
        public final float maxHealth;
        public final double attackDamage;
        public final double movementSpeed;

        public DragonData(float renderSize, float width, float height, float eyeHeight, float maxHealth,
                          double attackDamage, double movementSpeed) {
            this.renderSize = renderSize;
            this.width = width;
            this.height = height;
            this.eyeHeight = eyeHeight;
            this.maxHealth = maxHealth;
            this.attackDamage = attackDamage;
            this.movementSpeed = movementSpeed;
        }
    }

    // ==================== VANILLA TABLES ====================
    /** Dye colours by id. */
    private static final String[] DYES = {"white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] CATS = {"tabby", "black", "red", "siamese", "british_shorthair",
            "calico", "persian", "ragdoll", "white", "jellie", "all_black"};
    private static final String[] PARROTS = {"red_blue", "blue", "green", "yellow_blue", "gray"};
    private static final String[] HORSE_COLORS = {"white", "creamy", "chestnut", "brown", "black", "gray",
            "dark_brown"};
    private static final String[] HORSE_MARKINGS = {"none", "white", "white_field", "white_dots",
            "black_dots"};
    private static final String[] LLAMAS = {"creamy", "white", "brown", "gray"};
    private static final String[] VILLAGER_TYPES = {"desert", "jungle", "plains", "savanna", "snow",
            "swamp", "taiga"};
    /** Bigger slime sizes as saved ("Size" is the size minus one; 0 is the plain form). */
    private static final int[] SLIME_SIZES = {1, 3};

    /** Vanilla mobs that have a baby form. */
    private static final Set<String> BABY_CAPABLE = Set.of("cow", "pig", "sheep", "chicken", "mooshroom",
            "rabbit", "horse", "donkey", "mule", "llama", "trader_llama", "cat", "ocelot", "wolf", "fox",
            "panda", "polar_bear", "turtle", "bee", "goat", "axolotl", "camel", "sniffer", "strider",
            "hoglin", "zoglin", "villager", "piglin", "zombie", "husk", "drowned", "zombie_villager",
            "zombified_piglin", "skeleton_horse", "zombie_horse");
    /** Vanilla mobs with variants beyond the baby form. */
    private static final Set<String> VANILLA_VARIANTS = Set.of("sheep", "cat", "parrot", "horse", "llama",
            "trader_llama", "villager", "zombie_villager", "shulker", "slime", "magma_cube", "giant");

    /** Types listed under another type in the menu (child id to parent id). */
    private static final Map<String, String> NESTED = Map.of(
            "mca:female_villager", "mca:male_villager",
            "mca:female_zombie_villager", "mca:male_zombie_villager",
            "dragonsofberk:speed_stinger_leader", "dragonsofberk:speed_stinger");

    private static final String IAF_NS = IaFVariantPolicy.NS;
    private static final int TICKS_PER_DAY = 24000;
    /** An Ice and Fire dragon counts as full grown (age factor 1) from this many days on. */
    private static final float IAF_FULL_AGE_DAYS = 125f;

    /** Dragon data per type and age in days, read once from a probe dragon. */
    private static final Map<String, DragonData> DRAGON_DATA = new ConcurrentHashMap<>();

    private final EntityType<?> type;
    private final CompoundTag nbt;
    private final String variantKey;

    public MorphVariant(EntityType<?> type, CompoundTag nbt) {
        this.type = type;
        this.nbt = nbt == null ? new CompoundTag() : nbt.m_6426_();
        this.variantKey = keyOf(type, this.nbt);
    }

    public EntityType<?> getType() {
        return type;
    }

    public CompoundTag getNbtData() {
        return nbt;
    }

    /** Unique per variant of a type; stable across saves. */
    public String getVariantKey() {
        return variantKey;
    }

    /** A readable name, e.g. "Baby Red Sheep", "Red Fire Dragon (Stage 3)". */
    public String getDisplayName() {
        String base = typeName(type);
        String path = pathOf(type);
        String name;
        if (McaSupport.isMcaVariantNbt(nbt)) {
            name = nbt.m_128461_(McaSupport.NBT_NAME);
            if (name.isEmpty()) name = base;
        } else if (CobblemonSupport.isCobblemonType(type)) {
            String species = CobblemonSupport.speciesIdFromEntityNbt(nbt);
            name = species.isEmpty() ? base : CobblemonSupport.speciesName(species);
        } else if (iafDragonPath(type) != null && isIafNbt(nbt)) {
            name = base;
            if (nbt.m_128441_(IaFVariantPolicy.COLOR_TAG)) {
                name = IaFVariantPolicy.colorName(iafDragonPath(type),
                        IaFVariantPolicy.clampColor(nbt.m_128451_(IaFVariantPolicy.COLOR_TAG))) + " " + base;
            }
            if (nbt.m_128441_(IaFVariantPolicy.AGE_TAG)) {
                name += " (Stage " + IaFVariantPolicy.stageOfDays(nbt.m_128451_(IaFVariantPolicy.AGE_TAG) / TICKS_PER_DAY) + ")";
            }
        } else if (isDnaVariant(nbt)) {
            name = base + " (DNA " + (dnaOf(nbt) + 1) + ")";
        } else if (isBerkType(type) && nbt.m_128441_("Variant")) {
            String skin = DragonMorphPolicy.berkVariantName(path, nbt.m_128451_("Variant"));
            name = skin == null ? base + " (" + nbt.m_128451_("Variant") + ")"
                    : base + " (" + DragonMorphPolicy.humanize(skin) + ")";
        } else {
            name = vanillaName(type, base, nbt);
        }
        return nbt.m_128471_("IsBaby") ? "Baby " + name : name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof MorphVariant other && type == other.type && variantKey.equals(other.variantKey);
    }

    @Override
    public int hashCode() {
        return 31 * (type == null ? 0 : type.hashCode()) + variantKey.hashCode();
    }

    // ==================== IDENTITY ====================

    /**
     * MCA villagers by their UUID, Cobblemon by species, Ice and Fire dragons by colour and growth
     * stage, Book dragons by DNA index; everything else by its whole NBT (SNBT, keys sorted).
     */
    private static String keyOf(EntityType<?> type, CompoundTag nbt) {
        if (McaSupport.isMcaVariantNbt(nbt)) return "mca:" + nbt.m_128461_(McaSupport.NBT_UUID);
        if (CobblemonSupport.isCobblemonType(type)) return "cobblemon:" + CobblemonSupport.speciesIdFromEntityNbt(nbt);
        if (iafDragonPath(type) != null && isIafNbt(nbt)) {
            String color = nbt.m_128441_(IaFVariantPolicy.COLOR_TAG)
                    ? String.valueOf(IaFVariantPolicy.clampColor(nbt.m_128451_(IaFVariantPolicy.COLOR_TAG))) : "-";
            String stage = nbt.m_128441_(IaFVariantPolicy.AGE_TAG)
                    ? String.valueOf(IaFVariantPolicy.stageOfDays(nbt.m_128451_(IaFVariantPolicy.AGE_TAG) / TICKS_PER_DAY)) : "-";
            return "iaf:" + color + ":" + stage;
        }
        if (isDnaVariant(nbt)) return "dna:" + dnaOf(nbt);
        return nbt.toString();
    }

    // ==================== CATALOGUE ====================

    /** Whether kills of this type record variants and the type has a variant catalogue. */
    public static boolean supportsVariants(EntityType<?> type) {
        if (type == null) return false;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return false;
        if ("minecraft".equals(key.m_135827_())) {
            return BABY_CAPABLE.contains(key.m_135815_()) || VANILLA_VARIANTS.contains(key.m_135815_());
        }
        return isIceAndFireDragon(type) || isBookDragonType(type) || McaSupport.isMcaVillagerType(type)
                || CobblemonSupport.isCobblemonType(type)
                || (isBerkType(type) && DragonMorphPolicy.berkHasVariants(key.m_135815_()));
    }

    /**
     * The variant NBT of a living mob; an empty tag when it carries no variant. Read from the mob's
     * saved data, translated to the keys MorphVariantHandler applies.
     */
    public static CompoundTag extractVariantNBT(LivingEntity entity) {
        CompoundTag out = new CompoundTag();
        if (entity == null) return out;
        EntityType<?> type = entity.m_6095_();
        if (McaSupport.isMcaVillager(entity)) {
            CompoundTag mca = McaSupport.snapshot(entity);
            return mca == null ? out : mca;
        }
        CompoundTag full = entity.m_20240_(new CompoundTag());
        if (CobblemonSupport.isCobblemonType(type)) {
            String species = CobblemonSupport.speciesIdFromEntityNbt(full);
            CompoundTag built = species.isEmpty() ? null : CobblemonSupport.buildVariantNbtFromSpecies(species);
            return built == null ? out : built;
        }
        if (isIceAndFireDragon(type)) {
            for (String k : new String[] {IaFVariantPolicy.COLOR_TAG, IaFVariantPolicy.AGE_TAG}) {
                if (full.m_128441_(k)) out.m_128405_(k, full.m_128451_(k));
            }
            if (full.m_128441_(IaFVariantPolicy.GENDER_TAG)) {
                out.m_128379_(IaFVariantPolicy.GENDER_TAG, full.m_128471_(IaFVariantPolicy.GENDER_TAG));
            }
            return out;
        }
        if (isBookDragonType(type)) {
            CompoundTag data = entity.getPersistentData();
            int dna = data.m_128441_(DnaVariantPolicy.DNA_TAG) ? data.m_128451_(DnaVariantPolicy.DNA_TAG)
                    : BookDragonGenotype.dnaIndexOf(entity.m_20148_());
            out.m_128405_(DnaVariantPolicy.DNA_TAG, DnaVariantPolicy.clamp(dna));
            return out;
        }
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return out;
        if (isBerkType(type)) {
            if (DragonMorphPolicy.berkHasVariants(key.m_135815_()) && full.m_128441_("Variant")) {
                out.m_128405_("Variant", full.m_128451_("Variant"));
            }
            return out;
        }
        if (!"minecraft".equals(key.m_135827_())) return out;
        String path = key.m_135815_();
        switch (path) {
            case "sheep" -> {
                out.m_128405_("Color", full.m_128451_("Color"));
                if (full.m_128471_("Sheared")) out.m_128379_("Sheared", true);
                Component custom = entity.m_7770_();
                if (custom != null && "jeb_".equals(custom.getString())) out.m_128379_("Rainbow", true);
            }
            case "cat" -> {
                if (full.m_128425_("variant", 8)) out.m_128359_("variant", full.m_128461_("variant"));
                // Only a tamed cat wears a collar.
                if (full.m_128403_("Owner") && full.m_128441_("CollarColor")) {
                    out.m_128359_("CollarColor", nameOf(DYES, full.m_128451_("CollarColor")));
                }
            }
            case "parrot" -> out.m_128405_("Variant", full.m_128451_("Variant"));
            case "horse" -> {
                int packed = full.m_128451_("Variant");
                out.m_128405_("Color", packed & 0xFF);
                out.m_128405_("Style", (packed >> 8) & 0xFF);
            }
            case "llama", "trader_llama" -> out.m_128405_("Color", full.m_128451_("Variant"));
            case "villager", "zombie_villager" -> {
                // Biome type and profession; the trade level only changes the badge and is left out.
                CompoundTag data = full.m_128469_("VillagerData");
                if (data.m_128441_("type")) out.m_128359_("Type", data.m_128461_("type"));
                if (data.m_128441_("profession")) out.m_128359_("Profession", data.m_128461_("profession"));
            }
            case "shulker" -> {
                // 16 means the undyed shulker.
                int color = full.m_128451_("Color");
                if (color >= 0 && color < DYES.length) out.m_128405_("Color", color);
            }
            case "slime", "magma_cube" -> {
                // Size 0 is the smallest slime, the plain form.
                if (full.m_128451_("Size") > 0) out.m_128405_("Size", full.m_128451_("Size"));
            }
            case "giant" -> {
                // Same tag as the Giant variant of the Zombie that old Giant unlocks migrate to.
                out.m_128379_("Giant", true);
                out.m_128379_("IsBaby", false);
            }
            default -> { }
        }
        // Only a baby is marked, so an adult without other variant data records no variant.
        if (BABY_CAPABLE.contains(path) && entity.m_6162_()) out.m_128379_("IsBaby", true);
        return out;
    }

    /**
     * The type a kill or an unlock counts for: a Giant counts as a Zombie (its Giant variant), and a
     * duplicate copy of a mob (MorphTechnicalTypes.baseId) as the mob itself.
     */
    public static EntityType<?> normalizeMorphType(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return type;
        String id = key.toString();
        String base = "minecraft:giant".equals(id) ? "minecraft:zombie" : MorphTechnicalTypes.baseId(id);
        EntityType<?> mapped = base == null ? null : typeOf(base);
        return mapped != null ? mapped : type;
    }

    /** Every catalogue variant of the type (menu "add all", request checks). */
    public static Iterable<MorphVariant> allVariantsFor(EntityType<?> type) {
        List<MorphVariant> out = new ArrayList<>();
        if (type == null) return out;
        if (isIceAndFireDragon(type)) {
            iafVariants(type).forEach(out::add);
            return out;
        }
        if (isBookDragonType(type)) return bookDnaVariants(type);
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return out;
        String path = key.m_135815_();
        if (isBerkType(type)) {
            for (int i : DragonMorphPolicy.berkVariantIndices(path)) {
                CompoundTag t = new CompoundTag();
                t.m_128405_("Variant", i);
                out.add(new MorphVariant(type, t));
            }
            return out;
        }
        if (!"minecraft".equals(key.m_135827_())) return out;
        switch (path) {
            case "sheep", "shulker" -> { for (int i = 0; i < DYES.length; i++) out.add(intVariant(type, "Color", i)); }
            case "cat" -> {
                for (String c : CATS) {
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("variant", "minecraft:" + c);
                    out.add(new MorphVariant(type, t));
                }
            }
            case "parrot" -> { for (int i = 0; i < PARROTS.length; i++) out.add(intVariant(type, "Variant", i)); }
            case "horse" -> {
                for (int c = 0; c < HORSE_COLORS.length; c++) {
                    for (int s = 0; s < HORSE_MARKINGS.length; s++) {
                        CompoundTag t = new CompoundTag();
                        t.m_128405_("Color", c);
                        t.m_128405_("Style", s);
                        out.add(new MorphVariant(type, t));
                    }
                }
            }
            case "llama", "trader_llama" -> { for (int i = 0; i < LLAMAS.length; i++) out.add(intVariant(type, "Color", i)); }
            case "villager", "zombie_villager" -> {
                for (String v : VILLAGER_TYPES) {
                    CompoundTag t = new CompoundTag();
                    t.m_128359_("Type", "minecraft:" + v);
                    out.add(new MorphVariant(type, t));
                }
            }
            case "slime", "magma_cube" -> { for (int s : SLIME_SIZES) out.add(intVariant(type, "Size", s)); }
            case "zombie" -> {
                CompoundTag giant = new CompoundTag();
                giant.m_128379_("Giant", true);
                giant.m_128379_("IsBaby", false);
                out.add(new MorphVariant(type, giant));
            }
            default -> { }
        }
        if (BABY_CAPABLE.contains(path)) {
            CompoundTag baby = new CompoundTag();
            baby.m_128379_("IsBaby", true);
            out.add(new MorphVariant(type, baby));
        }
        return out;
    }

    /**
     * Size factor of a variant against its mob's normal size: a Giant zombie is six times a zombie,
     * a slime grows with its size. 1 for everything else (babies already have their own data, and
     * dragons their dragon data).
     */
    public static float variantSizeScale(MorphVariant variant) {
        if (variant == null) return 1.0f;
        CompoundTag t = variant.nbt;
        if (t.m_128471_("Giant")) return 6.0f;
        String path = pathOf(variant.type);
        if (isVanilla(variant.type) && ("slime".equals(path) || "magma_cube".equals(path)) && t.m_128441_("Size")) {
            return Math.max(1, t.m_128451_("Size") + 1);
        }
        return 1.0f;
    }

    // ==================== DRAGONS (ICE AND FIRE) ====================

    /**
     * Growth of an Ice and Fire dragon variant: 0 for a hatchling, 1 from 125 days on. A variant
     * without an age (or no variant) counts as full grown.
     */
    public static float dragonAgeFactor(MorphVariant variant) {
        if (variant == null || !variant.nbt.m_128441_(IaFVariantPolicy.AGE_TAG)) return 1.0f;
        int days = variant.nbt.m_128451_(IaFVariantPolicy.AGE_TAG) / TICKS_PER_DAY;
        return Math.max(0f, Math.min(1f, days / IAF_FULL_AGE_DAYS));
    }

    /**
     * Size and stats of an Ice and Fire dragon at the variant's age, read once per type and day from
     * a probe dragon; null when the type is not such a dragon, no level is given or the probe fails.
     * Without an age in the NBT the probe keeps the age it spawns with.
     */
    public static DragonData dragonDataAtAge(EntityType<?> type, CompoundTag variantNbtOrNull, Level level) {
        if (type == null || level == null || !isIceAndFireDragon(type)) return null;
        int days = variantNbtOrNull != null && variantNbtOrNull.m_128441_(IaFVariantPolicy.AGE_TAG)
                ? Math.max(0, variantNbtOrNull.m_128451_(IaFVariantPolicy.AGE_TAG) / TICKS_PER_DAY) : -1;
        String cacheKey = EntityType.m_20613_(type) + "@" + days;
        DragonData cached = DRAGON_DATA.get(cacheKey);
        if (cached != null) return cached;
        Entity probe = null;
        try {
            probe = type.m_20615_(level);
            if (!(probe instanceof LivingEntity dragon)) return null;
            if (days >= 0) invoke(dragon, "setAgeInDays", days);
            invoke(dragon, "updateAttributes", null);
            dragon.m_6210_();
            AttributeInstance attack = dragon.m_21051_(Attributes.f_22281_);
            AttributeInstance speed = dragon.m_21051_(Attributes.f_22279_);
            DragonData data = new DragonData(
                    IaFDragonPreview.renderSize(dragon, 0.0f),
                    dragon.m_20205_(), dragon.m_20206_(), dragon.m_20192_(), dragon.m_21233_(),
                    attack != null ? attack.m_22115_() : 1.0,
                    speed != null ? speed.m_22115_() : 0.1);
            DRAGON_DATA.put(cacheKey, data);
            return data;
        } catch (Throwable t) {
            return null;
        } finally {
            MorphAbility.discardQuietly(probe);
        }
    }

    public static boolean isIceAndFireDragon(EntityType<?> type) {
        return IaFDragonPreview.isDragon(type);
    }

    /** "fire_dragon", "ice_dragon" or "lightning_dragon"; null when not an Ice and Fire dragon. */
    public static String iafDragonPath(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation key = EntityType.m_20613_(type);
        return key == null ? null : IaFVariantPolicy.dragonPathOf(key.toString());
    }

    /** Every colour at the first day of every growth stage. */
    public static Iterable<MorphVariant> iafVariants(EntityType<?> type) {
        List<MorphVariant> out = new ArrayList<>();
        if (iafDragonPath(type) == null) return out;
        for (int color = 0; color < IaFVariantPolicy.COLOR_COUNT; color++) {
            for (int stage = 1; stage <= IaFVariantPolicy.STAGE_START_DAYS.length; stage++) {
                CompoundTag t = new CompoundTag();
                t.m_128405_(IaFVariantPolicy.COLOR_TAG, color);
                t.m_128405_(IaFVariantPolicy.AGE_TAG, IaFVariantPolicy.stageStartDays(stage) * TICKS_PER_DAY);
                out.add(new MorphVariant(type, t));
            }
        }
        return out;
    }

    /** The variant in every colour, age and gender kept; empty when it is no Ice and Fire dragon. */
    public static Iterable<MorphVariant> iafColorVariantsOf(MorphVariant variant) {
        List<MorphVariant> out = new ArrayList<>();
        if (variant == null || iafDragonPath(variant.type) == null || !isIafNbt(variant.nbt)) return out;
        for (int color = 0; color < IaFVariantPolicy.COLOR_COUNT; color++) {
            CompoundTag t = variant.nbt.m_6426_();
            t.m_128405_(IaFVariantPolicy.COLOR_TAG, color);
            out.add(new MorphVariant(variant.type, t));
        }
        return out;
    }

    /**
     * True when the variant is only another colour of an unlocked Ice and Fire dragon variant of
     * the same growth stage; the menu offers those without a kill of their own.
     */
    public static boolean isAuthorizedColorFlavor(MorphVariant variant, Set<MorphVariant> unlocked) {
        if (variant == null || unlocked == null || iafDragonPath(variant.type) == null) return false;
        if (!IaFVariantPolicy.isDragonFlavor(keyTypes(variant.nbt))) return false;
        for (MorphVariant owned : unlocked) {
            if (owned == null || owned.type != variant.type) continue;
            for (MorphVariant colored : iafColorVariantsOf(owned)) {
                if (colored.equals(variant)) return true;
            }
        }
        return false;
    }

    // ==================== DRAGONS (BOOK OF DRAGONS) ====================

    public static boolean isBookDragonType(EntityType<?> type) {
        return type != null && DragonMorphPolicy.kindOf(namespaceOf(type)) == DragonMorphPolicy.Kind.BOOK;
    }

    /** One variant per DNA index. */
    public static Collection<MorphVariant> bookDnaVariants(EntityType<?> type) {
        List<MorphVariant> out = new ArrayList<>();
        if (!isBookDragonType(type)) return out;
        for (int dna = 0; dna < DnaVariantPolicy.DNA_VARIANT_COUNT; dna++) {
            out.add(intVariant(type, DnaVariantPolicy.DNA_TAG, dna));
        }
        return out;
    }

    public static boolean isDnaVariant(CompoundTag nbt) {
        return nbt != null && DnaVariantPolicy.isDnaVariant(keyTypes(nbt));
    }

    /** The clamped DNA index; 0 when the tag holds none. */
    public static int dnaOf(CompoundTag nbt) {
        return nbt == null ? 0 : DnaVariantPolicy.clamp(nbt.m_128451_(DnaVariantPolicy.DNA_TAG));
    }

    // ==================== NESTING / PLAIN FORM ====================

    /** A type listed under another type (MCA female villagers, the Berk stinger leader). */
    public static boolean isNestedVariant(EntityType<?> type) {
        return nestedVariantParent(type) != null;
    }

    /** The type this one is listed under; null when it is not nested or the parent is not registered. */
    public static EntityType<?> nestedVariantParent(EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation key = EntityType.m_20613_(type);
        String parent = key == null ? null : NESTED.get(key.toString());
        return parent == null ? null : typeOf(parent);
    }

    /**
     * True when the type has unlocked variants of its own but none of them is its plain form, so the
     * menu adds the plain form in front. Book dragons have no plain form.
     */
    public static boolean isPlainFormMissing(Set<MorphVariant> unlocked, EntityType<?> type) {
        if (unlocked == null || type == null || isBookDragonType(type)) return false;
        for (MorphVariant v : unlocked) {
            if (v != null && v.type == type && !isRedundantPlainVariant(v.nbt)) return true;
        }
        return false;
    }

    /** A variant that is just the plain form: no NBT, or only IsBaby false. */
    public static boolean isRedundantPlainVariant(CompoundTag nbt) {
        if (nbt == null || nbt.m_128456_()) return true;
        return nbt.m_128440_() == 1 && nbt.m_128441_("IsBaby") && !nbt.m_128471_("IsBaby");
    }

    // ==================== HELPERS ====================

    private static boolean isIafNbt(CompoundTag nbt) {
        return nbt.m_128441_(IaFVariantPolicy.COLOR_TAG) || nbt.m_128441_(IaFVariantPolicy.AGE_TAG);
    }

    private static boolean isBerkType(EntityType<?> type) {
        return DragonMorphPolicy.kindOf(namespaceOf(type)) == DragonMorphPolicy.Kind.BERK;
    }

    private static boolean isVanilla(EntityType<?> type) {
        return "minecraft".equals(namespaceOf(type));
    }

    private static String namespaceOf(EntityType<?> type) {
        ResourceLocation key = type == null ? null : EntityType.m_20613_(type);
        return key == null ? null : key.m_135827_();
    }

    private static String pathOf(EntityType<?> type) {
        ResourceLocation key = type == null ? null : EntityType.m_20613_(type);
        return key == null ? "" : key.m_135815_();
    }

    private static String typeName(EntityType<?> type) {
        return type == null ? "?" : type.m_20676_().getString();
    }

    /** The registered type for "namespace:path", or null. */
    private static EntityType<?> typeOf(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl) ? ForgeRegistries.ENTITY_TYPES.getValue(rl) : null;
    }

    private static MorphVariant intVariant(EntityType<?> type, String key, int value) {
        CompoundTag t = new CompoundTag();
        t.m_128405_(key, value);
        return new MorphVariant(type, t);
    }

    /** Tag key to tag type, the form the variant policies read. */
    private static Map<String, Integer> keyTypes(CompoundTag nbt) {
        Map<String, Integer> out = new HashMap<>();
        for (String k : nbt.m_128431_()) out.put(k, (int) nbt.m_128435_(k));
        return out;
    }

    private static String nameOf(String[] table, int index) {
        return index >= 0 && index < table.length ? table[index] : String.valueOf(index);
    }

    /** Calls a method by name (one int argument, or none when arg is null) up the class chain. */
    private static void invoke(Object target, String name, Integer arg) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = arg == null ? c.getDeclaredMethod(name) : c.getDeclaredMethod(name, int.class);
                m.setAccessible(true);
                if (arg == null) m.invoke(target);
                else m.invoke(target, arg);
                return;
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable t) {
                return;
            }
        }
    }

    /**
     * Names the vanilla variant keys of the type ("Red Sheep", "Chestnut Horse (White Dots)",
     * "Plains Farmer"); any other key is listed after the name.
     */
    private static String vanillaName(EntityType<?> type, String base, CompoundTag t) {
        String path = isVanilla(type) ? pathOf(type) : "";
        Set<String> used = new HashSet<>();
        used.add("IsBaby");
        String name = base;
        switch (path) {
            case "sheep", "shulker" -> {
                if (t.m_128471_("Rainbow")) name = "Rainbow " + base;
                else if (t.m_128441_("Color")) name = label(DYES, t.m_128451_("Color")) + " " + base;
                if (t.m_128471_("Sheared")) name += " (Sheared)";
                used.addAll(List.of("Color", "Rainbow", "Sheared"));
            }
            case "cat" -> {
                String v = t.m_128461_("variant");
                if (!v.isEmpty()) name = DragonMorphPolicy.humanize(stripNs(v)) + " " + base;
                if (t.m_128441_("CollarColor")) name += " (" + DragonMorphPolicy.humanize(t.m_128461_("CollarColor")) + " Collar)";
                used.addAll(List.of("variant", "CollarColor"));
            }
            case "parrot" -> {
                if (t.m_128441_("Variant")) name = label(PARROTS, t.m_128451_("Variant")) + " " + base;
                used.add("Variant");
            }
            case "horse" -> {
                if (t.m_128441_("Color")) name = label(HORSE_COLORS, t.m_128451_("Color")) + " " + base;
                if (t.m_128451_("Style") != 0) name += " (" + label(HORSE_MARKINGS, t.m_128451_("Style")) + ")";
                used.addAll(List.of("Color", "Style"));
            }
            case "llama", "trader_llama" -> {
                if (t.m_128441_("Color")) name = label(LLAMAS, t.m_128451_("Color")) + " " + base;
                used.add("Color");
            }
            case "villager", "zombie_villager" -> {
                String biome = stripNs(t.m_128461_("Type"));
                String prof = stripNs(t.m_128461_("Profession"));
                name = (biome.isEmpty() ? "" : DragonMorphPolicy.humanize(biome) + " ")
                        + (prof.isEmpty() || "none".equals(prof) ? base : DragonMorphPolicy.humanize(prof));
                if (t.m_128441_("Level")) name += " (Level " + t.m_128451_("Level") + ")";
                used.addAll(List.of("Type", "Profession", "Level"));
            }
            case "slime", "magma_cube" -> {
                if (t.m_128441_("Size")) name = base + " (Size " + (t.m_128451_("Size") + 1) + ")";
                used.add("Size");
            }
            case "zombie" -> {
                if (t.m_128471_("Giant")) name = DragonMorphPolicy.humanize("giant");
                used.add("Giant");
            }
            default -> { }
        }
        List<String> extra = new ArrayList<>();
        for (String k : t.m_128431_()) {
            if (!used.contains(k)) extra.add(k + "=" + t.m_128423_(k).m_7916_());
        }
        java.util.Collections.sort(extra);
        return extra.isEmpty() ? name : name + " (" + String.join(", ", extra) + ")";
    }

    private static String label(String[] table, int index) {
        return DragonMorphPolicy.humanize(nameOf(table, index));
    }

    private static String stripNs(String id) {
        return id == null ? "" : id.substring(id.indexOf(':') + 1);
    }
}

package morph;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * The Book of Dragons side of a morphed dragon: genotype, growth stage, variant
 * identity and flat fallback texture.
 *
 * <p>Everything here is looked up by name and called reflectively, so a missing or
 * changed Book of Dragons API only makes these calls report false.
 */
public final class BookDragonGenotype {

    /** The Book of Dragons dragon base class. */
    private static final String BASE = "net.magister.bookofdragons.entity.base.dragon.DragonBase";

    /** Liberanimalium's genetics package, preferred when present. */
    private static final String FAUNA_GENETICS = "net.magister.liberanimalium.genetics";

    /** The Book's own genetics package. */
    private static final String BOOK_GENETICS = "net.magister.bookofdragons.genetics";

    /** The genetics package to use: Liberanimalium's if its Genotype exists, else the Book's. */
    private static String geneticsPackage() {
        // Liberanimalium wins whenever its Genotype class is present, even if the Book's own
        // genetics classes are also loaded.
        if (clazz(FAUNA_GENETICS + ".Genotype") != null) {
            return FAUNA_GENETICS;
        }
        return BOOK_GENETICS;
    }

    private BookDragonGenotype() {
    }

    /** Resolved per class once, including the negative answer. */
    private static final Map<Class<?>, Boolean> IS_BOOK = new ConcurrentHashMap<>();

    /** Dragon classes that were given a genotype or pinned to adult. */
    private static final Set<Class<?>> SEEDED = ConcurrentHashMap.newKeySet();

    /** Growth stage written for an adult dragon. */
    public static final int BOOK_ADULT_GROWTH_STAGE = 2;

    /** Data version written into the entity data. */
    public static final int BOOK_DATA_VERSION = 1;

    /** Art version used when the species config cannot be read. */
    public static final int BOOK_ART_VERSION_FALLBACK = 1;

    public static final String TAG_DATA_VERSION = "DragonDataVersion";
    public static final String TAG_ART_VERSION = "EntityArtVersion";

    /** The Book's genetics texture cache, tried first. */
    private static final String BOOK_GENETICS_CACHE = "net.magister.bookofdragons.client.genetics.GeneticsTextureCache";

    /** Liberanimalium's genetics texture cache, tried second. */
    private static final String FAUNA_GENETICS_CACHE = "net.magister.liberanimalium.genetics.client.GeneticsTextureCache";

    /**
     * Whether this is a Book of Dragons entity at all. Matches by namespace or by the
     * Book's own package.
     *
     * @param entity any living entity
     * @return true only for Book of Dragons dragons
     */
    public static boolean isBook(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        final Class<?> type = entity.getClass();
        // The answer is kept per class, so whatever the first entity of a class resolves to holds
        // for every later entity of that class.
        final Boolean cached = IS_BOOK.get(type);
        if (cached != null) {
            return cached;
        }

        boolean book = false;
        try {
            final ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
            if (id != null && "bookofdragons".equals(id.m_135827_())) {
                book = true;
            }
        } catch (Throwable ignored) {
            // Unidentifiable entity falls back to the class check below.
        }
        // The class walk covers subclasses whose type id lives in another namespace but which
        // extend a Book class.
        if (!book) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                if (c.getName().startsWith("net.magister.bookofdragons.")) {
                    book = true;
                    break;
                }
            }
        }

        IS_BOOK.put(type, book);
        return book;
    }

    /**
     * Injects a species-typical genotype and its colour draws into {@code dragon} if it
     * has none, and pins its growth to adult.
     *
     * @param dragon the entity to make render correctly
     * @return true once the dragon has a genotype (it already did, or was just given one)
     */
    public static boolean ensure(LivingEntity dragon) {
        if (!isBook(dragon)) {
            return false;
        }
        // Pinned to adult whether or not a genotype is given below.
        ensureAdult(dragon);
        // Stamp the variant identity even if nothing below can run.
        stampFromEntity(dragon);

        // An existing genotype is never replaced; only the adult pin and the stamp run for such a
        // dragon.
        if (hasGenotype(dragon)) {
            return true;
        }

        final Class<?> base = clazz(BASE);
        if (base == null || !base.isInstance(dragon)) {
            return false;
        }

        try {
            // Without a species there is no config to generate from, so do nothing.
            final Object type = base.getMethod("getDragonType").invoke(dragon);
            if (type == null) {
                return false;
            }
            final String species = speciesOf(dragon);
            // speciesOf returns "" rather than null, so this empty check covers every failed
            // lookup.
            if (species.isEmpty()) {
                return false;
            }

            final Class<?> registry = clazz(geneticsPackage() + ".config.SpeciesGeneticsConfigRegistry");
            final Class<?> spawnerCls = clazz(geneticsPackage() + ".GeneticsSpawner");
            final Class<?> result = clazz(geneticsPackage() + ".GeneticsSpawner$SpawnResult");
            final Class<?> configCls = clazz(geneticsPackage() + ".config.SpeciesGeneticsConfig");
            final Class<?> genotypeCls = clazz(geneticsPackage() + ".Genotype");
            final Class<?> palette = clazz(geneticsPackage() + ".PaletteDraws");
            // All six classes must come from the same package; a partial set ends here without
            // touching the dragon.
            if (registry == null || spawnerCls == null || result == null
                    || configCls == null || genotypeCls == null || palette == null) {
                return false;
            }

            final Method getConfig = registry.getMethod("getConfig", String.class);
            final Object config = getConfig.invoke(null, species);
            if (config == null) {
                return false;
            }

            final Constructor<?> ctor = spawnerCls.getConstructor(RandomSource.class);
            // Seeded from species and UUID so that regenerating for the same dragon yields the
            // same genotype.
            final Object spawner = ctor.newInstance(seedRandom(species, dragon));
            final Method generate = spawnerCls.getMethod("generateWildGenotype", configCls, String.class);
            final Object spawned = generate.invoke(spawner, config, species);
            if (spawned == null) {
                return false;
            }

            final Object genotype = result.getField("genotype").get(spawned);
            final Object draws = result.getField("paletteDraws").get(spawned);
            if (genotype == null || draws == null) {
                return false;
            }

            final Method set = base.getMethod("setGenotypeAndDraws", genotypeCls, palette);
            set.invoke(dragon, genotype, draws);
            // Only counted after setGenotypeAndDraws succeeds; the flat fallback result does not
            // affect the return value.
            SEEDED.add(dragon.getClass());
            applyFlatFallback(species, draws, dragon);
            return true;
        } catch (Throwable ignored) {
            // Losing only the colour is the safe failure.
            return false;
        }
    }

    /**
     * Pins a Book dragon to the adult growth stage, resets its growth progress and
     * clears any remaining spawn-scale ticks.
     *
     * @param dragon the entity to pin
     * @return true if the growth stage or the spawn-scale ticks were written
     */
    public static boolean ensureAdult(LivingEntity dragon) {
        if (!isBook(dragon)) {
            return false;
        }
        final Class<?> base = clazz(BASE);
        if (base == null || !base.isInstance(dragon)) {
            return false;
        }
        boolean wrote = false;
        try {
            final Object stage = base.getMethod("getGrowthStage").invoke(dragon);
            // Only raises the stage; a dragon already at or past the adult stage is left as it is.
            if (stage instanceof Integer current && current < BOOK_ADULT_GROWTH_STAGE) {
                base.getMethod("setGrowthStage", int.class).invoke(dragon, BOOK_ADULT_GROWTH_STAGE);
                wrote = true;
            }
            try {
                // Resetting progress is not counted as a write, so it alone never makes this
                // method return true.
                base.getMethod("setGrowthProgress", int.class).invoke(dragon, 0);
            } catch (Throwable ignored) {
                // Optional: not every version has a growth progress.
            }
            try {
                final Object spawnTicks = base.getMethod("getSpawnScaleTicks").invoke(dragon);
                if (spawnTicks instanceof Integer ticks && ticks > 0) {
                    base.getMethod("setSpawnScaleTicks", int.class).invoke(dragon, 0);
                    wrote = true;
                }
            } catch (Throwable ignored) {
                // Optional: not every version has spawn-scale ticks.
            }
        } catch (Throwable ignored) {
            // A failure here discards any write already made above, so a false result does not
            // prove nothing changed.
            return false;
        }
        if (wrote) {
            // SEEDED holds classes, so repeated calls for dragons of one class add nothing.
            SEEDED.add(dragon.getClass());
        }
        return wrote;
    }

    /**
     * Returns the entity data with the data and art version keys raised to at least the
     * current values; the original tag is returned when it is already up to date.
     */
    public static CompoundTag seedVersionKeys(LivingEntity dragon, CompoundTag data) {
        if (dragon == null || data == null || !isBook(dragon)) {
            return data;
        }
        try {
            final int art = artVersionOf(dragon);
            // A missing key reads as 0, so an untagged entity always takes the rewrite path.
            if (data.m_128451_(TAG_DATA_VERSION) >= BOOK_DATA_VERSION
                    && data.m_128451_(TAG_ART_VERSION) >= art) {
                return data;
            }
            // Both keys are written whenever either one falls short, and the caller must use the
            // returned tag.
            final CompoundTag grantedData = data.m_6426_();
            grantedData.m_128405_(TAG_DATA_VERSION, Math.max(data.m_128451_(TAG_DATA_VERSION), BOOK_DATA_VERSION));
            grantedData.m_128405_(TAG_ART_VERSION, Math.max(data.m_128451_(TAG_ART_VERSION), art));
            return grantedData;
        } catch (Throwable ignored) {
            return data;
        }
    }

    /** The species' live art version, held back to the fallback on any doubt. */
    public static int artVersionOf(LivingEntity dragon) {
        try {
            final String species = speciesOf(dragon);
            if (species.isEmpty()) {
                return BOOK_ART_VERSION_FALLBACK;
            }
            final Class<?> registry = clazz(geneticsPackage() + ".config.SpeciesGeneticsConfigRegistry");
            if (registry == null) {
                return BOOK_ART_VERSION_FALLBACK;
            }
            final Object config = registry.getMethod("getConfig", String.class).invoke(null, species);
            if (config == null) {
                return BOOK_ART_VERSION_FALLBACK;
            }
            final Object version = config.getClass().getMethod("getArtVersion").invoke(config);
            // Zero, negative and non-Integer versions all fall back, so the art version written is
            // at least 1.
            return version instanceof Integer i && i > 0 ? i : BOOK_ART_VERSION_FALLBACK;
        } catch (Throwable ignored) {
            return BOOK_ART_VERSION_FALLBACK;
        }
    }

    /** The species name from the dragon type enum, else from the entity id. */
    static String speciesOf(LivingEntity dragon) {
        if (dragon == null) {
            return "";
        }
        try {
            final Object type = dragon.getClass().getMethod("getDragonType").invoke(dragon);
            if (type instanceof Enum<?> e) {
                // Locale.ROOT keeps the lowering independent of the default locale, so a constant
                // ABC always becomes "abc".
                return e.name().toLowerCase(Locale.ROOT);
            }
        } catch (Throwable ignored) {
            // Falls back to the entity id.
        }
        try {
            final ResourceLocation id = EntityType.m_20613_(dragon.m_6095_());
            // Reached when there is no getDragonType or it returns something other than an enum.
            return id == null ? "" : DragonMorphPolicy.speciesOf(id.m_135815_());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static Class<?> geneticsCacheClass() {
        Class<?> cache = clazz(BOOK_GENETICS_CACHE);
        return cache != null ? cache : clazz(FAUNA_GENETICS_CACHE);
    }

    /** PaletteDraws.isEmpty(), read by name. */
    private static boolean drawsEmpty(Object draws) {
        if (draws == null) {
            return true;
        }
        try {
            final Object empty = draws.getClass().getMethod("isEmpty").invoke(draws);
            return empty instanceof Boolean b && b;
        } catch (Throwable ignored) {
            // An unreadable answer counts as non-empty, so no fallback texture is set on doubt.
            return false; // Unreadable is not provably empty.
        }
    }

    /**
     * Sets the species' flat texture as the genetics cache's fallback texture when the
     * generated draws are empty.
     */
    private static boolean applyFlatFallback(String species, Object draws, LivingEntity dragon) {
        // Non-empty draws already colour the dragon, so the flat texture is only installed when
        // they are empty.
        if (species == null || species.isEmpty() || !drawsEmpty(draws)) {
            return false; // Only empty draws need a fallback.
        }
        try {
            final Class<?> cache = geneticsCacheClass();
            if (cache == null) {
                return false;
            }
            // INSTANCE is read as a public static field, hence the null receiver.
            final Object instance = cache.getField("INSTANCE").get(null);
            if (instance == null) {
                return false;
            }
            // Off the client this is always null, so the fallback is only ever set client-side.
            final ResourceLocation flat = flatTexture(species, dragon);
            if (flat == null) {
                return false;
            }
            // The cache holds one fallback texture, so the last dragon given empty draws decides
            // it for all.
            return setCacheFallback(cache, instance, flat);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean setCacheFallback(Class<?> cache, Object instance, ResourceLocation flat) {
        try {
            cache.getMethod("setFallbackTexture", ResourceLocation.class).invoke(instance, flat);
            return true;
        } catch (NoSuchMethodException ignored) {
            // No setter: write the field directly.
        } catch (Throwable ignored) {
            return false;
        }
        try {
            final Field field = cache.getDeclaredField("fallbackTexture");
            field.setAccessible(true);
            field.set(instance, flat);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A deterministic variant identity for an entity type and DNA index.
     *
     * @param type     the entity type
     * @param dnaIndex the DNA index
     * @return a deterministic variant identity
     */
    public static UUID identityFor(EntityType<?> type, int dnaIndex) {
        // A null type is keyed under "?", so every null-type call with the same index shares one
        // identity.
        final String species = type == null ? "?" : String.valueOf(EntityType.m_20613_(type));
        return DnaVariantPolicy.identity(species, dnaIndex);
    }

    /**
     * Gives a Book dragon the variant identity for its type and DNA index and records
     * the index for that identity.
     *
     * @param dragon the dragon to stamp
     * @param type   the entity type to derive the identity from, or null for the dragon's own
     * @param dna    the DNA index, clamped by DnaVariantPolicy
     * @return true if the dragon's UUID was changed
     */
    public static boolean stamp(LivingEntity dragon, EntityType<?> type, int dna) {
        if (dragon == null || !isBook(dragon)) {
            return false;
        }
        try {
            final int index = DnaVariantPolicy.clamp(dna);
            // A null type means the dragon's own type, so callers can pass null to keep its
            // species.
            final UUID id = identityFor(type != null ? type : dragon.m_6095_(), index);
            // Recorded before the equality check, so the index is known even when the UUID is
            // already right.
            DNA_BY_ID.put(id, index);
            // Once more than DNA_TRACK_MAX identities are tracked the whole map is emptied, the
            // entry just added included, and dnaIndexOf answers 0 for all of them until they are
            // stamped again.
            if (DNA_BY_ID.size() > DNA_TRACK_MAX) {
                DNA_BY_ID.clear(); // Bounded.
            }
            // Skipping an identical UUID avoids rewriting the entity's UUID on every call.
            if (id.equals(dragon.m_20148_())) {
                return false; // Already this identity.
            }
            dragon.m_20084_(id);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The DNA index last stamped for this UUID.
     *
     * @return the stamped index, or 0 when the UUID was never stamped
     */
    public static int dnaIndexOf(UUID uuid) {
        final Integer index = uuid == null ? null : DNA_BY_ID.get(uuid);
        return index == null ? 0 : index;
    }

    /** Stamped DNA index per variant identity. */
    private static final Map<UUID, Integer> DNA_BY_ID = new ConcurrentHashMap<>();
    private static final int DNA_TRACK_MAX = 1024;

    /** Texture folders searched for flat textures, the Book's layout first. */
    private static final String DNA_PREFIX = "textures/entity/dragon/genetics/";
    private static final String DNA_PREFIX_FAUNA = "textures/entity/genetics/";

    /**
     * Stamps the dragon with the DNA index read from the given variant data.
     *
     * @param dragon the Book dragon
     * @param tag    the variant data
     * @return true if the dragon's UUID was changed
     */
    public static boolean stamp(LivingEntity dragon, CompoundTag tag) {
        // A null dragon still reaches stamp, which then returns false.
        return stamp(dragon, dragon == null ? null : dragon.m_6095_(), MorphVariant.dnaOf(tag));
    }

    /**
     * Stamps the dragon with the DNA index read from its own persistent data.
     *
     * @param dragon any entity; non-Book entities are ignored
     * @return true if the dragon's UUID was changed
     */
    public static boolean stampFromEntity(LivingEntity dragon) {
        if (dragon == null) {
            return false;
        }
        try {
            return stamp(dragon, dragon.m_6095_(), MorphVariant.dnaOf(dragon.getPersistentData()));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Deterministic per (species, entity) so the same dragon always gets the same
     * generated genotype.
     */
    private static RandomSource seedRandom(String species, LivingEntity dragon) {
        long seed = 0x9E3779B97F4A7C15L;
        // String.hashCode is fixed by the language, so the same species always contributes the
        // same bits across runs.
        seed ^= species.hashCode() * 2685821657736338717L;
        try {
            // Without a readable UUID the seed depends on the species alone, so every such dragon
            // of a species gets the same genotype.
            seed ^= dragon.m_20148_().getMostSignificantBits();
            seed ^= dragon.m_20148_().getLeastSignificantBits() * 31L;
        } catch (Throwable ignored) {
            // The species part of the seed still yields a stable pick.
        }
        return RandomSource.m_216335_(seed);
    }

    /**
     * The first existing flat texture for the species: the numbered variant files,
     * starting at the dragon's stamped DNA index, then {@code base.png}, each tried in
     * both texture folders. Null when none exists or off the client.
     */
    static ResourceLocation flatTexture(String species, LivingEntity dragon) {
        // The stamped index picks where the numbered files start, wrapped into 0..3; index 6 gives
        // start 2, so the order tried is _2, _3, _0, _1, in each folder in turn.
        final int start = Math.floorMod(dragon == null ? 0 : dnaIndexOf(dragon.m_20148_()), 4);
        for (String prefix : new String[] {DNA_PREFIX, DNA_PREFIX_FAUNA}) {
            for (int n = 0; n < 4; n++) {
                final int i = (start + n) % 4;
                final ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(
                        "bookofdragons", prefix + species + "/" + species + "_" + i + ".png");
                if (textureExists(rl)) {
                    return rl;
                }
            }
        }
        // base.png is only tried after every numbered file in both folders has been missed.
        for (String prefix : new String[] {DNA_PREFIX, DNA_PREFIX_FAUNA}) {
            final ResourceLocation flat = ResourceLocation.fromNamespaceAndPath(
                    "bookofdragons", prefix + species + "/base.png");
            if (textureExists(flat)) {
                return flat;
            }
        }
        return null;
    }

    /** Whether the client resource manager has this texture; always false off the client. */
    private static boolean textureExists(ResourceLocation rl) {
        // Checked before Minecraft is touched, since client classes are absent on a dedicated
        // server.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return false;
        }
        try {
            final Minecraft mc = Minecraft.m_91087_();
            if (mc == null) {
                return false;
            }
            return mc.m_91098_().m_213713_(rl).isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether the dragon reports a genotype.
     *
     * @param dragon the entity to inspect
     * @return true if it does, false if it does not or cannot be asked
     */
    public static boolean hasGenotype(LivingEntity dragon) {
        try {
            // Looked up on the runtime class, so any entity with a public no-argument hasGenotype
            // answers; anything else reads as false.
            final Object has = dragon.getClass().getMethod("hasGenotype").invoke(dragon);
            return has instanceof Boolean b && b;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * How many dragon classes were given a genotype or pinned to adult. Diagnostic only.
     *
     * @return the count of distinct classes seeded
     */
    public static int seededClassCount() {
        return SEEDED.size();
    }

    private static Class<?> clazz(String name) {
        try {
            // Loads without initializing, so probing for an optional class never runs its static
            // initializers.
            return Class.forName(name, false, BookDragonGenotype.class.getClassLoader());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A readable report of the genotype state of an entity.
     *
     * @param dragon the entity to inspect
     * @return a multi-line summary
     */
    public static String describe(LivingEntity dragon) {
        if (dragon == null) {
            return "dob genotype: canli yok";
        }
        final java.lang.StringBuilder sb = new java.lang.StringBuilder();
        sb.append("dob genotype: ").append(isBook(dragon) ? "evet" : "hayir").append('\n');
        sb.append("sinif: ").append(dragon.getClass().getName()).append('\n');
        // A false here also covers a dragon that cannot be asked at all.
        sb.append("hasGenotype: ").append(hasGenotype(dragon) ? "evet" : "HAYIR (doku yolu yok!)").append('\n');
        try {
            final Object type = dragon.getClass().getMethod("getDragonType").invoke(dragon);
            sb.append("tur: ").append(type).append('\n');
        } catch (Throwable ignored) {
            sb.append("tur: okunamadi\n");
        }
        return sb.toString();
    }
}

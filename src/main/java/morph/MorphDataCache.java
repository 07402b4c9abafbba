/*
 * Measures entity types for morphing by creating a temporary entity, copying its attribute values,
 * size, eye height and scanned abilities into a MorphData, and then discarding the entity. Adult
 * and baby snapshots are cached in two separate maps keyed by entity type, and getDataForVariant
 * picks between them using a variant tag. Entries last until clearCache, and a failed build
 * returns null and is not cached. Optional attributes that may not be registered are stored as
 * -1.0, so they can be told apart from a real zero.
 */
package morph;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public class MorphDataCache {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Adult snapshots per entity type; ConcurrentHashMap does not store a null result, so a type
     * that cannot be built is tried again on each request.
     */
    private static final Map<EntityType<?>, MorphData> cache = new ConcurrentHashMap<>();

    /** Bebek (yavru) varyantlar için ayrı önbellek. */
    private static final Map<EntityType<?>, MorphData> babyCache = new ConcurrentHashMap<>();

    /**
     * Snapshot read once from a live entity; all values are final, and only the contents of the
     * abilities set can change after construction.
     */
    public static class MorphData {
        public final float maxHealth;
        public final double movementSpeed;
        public final double attackDamage;
        public final double attackSpeed;
        public final double armor;
        public final double armorToughness;
        public final double knockbackResistance;
        public final double followRange;
        public final double stepHeight;
        public final double attackKnockback;
        public final double entityReach;
        public final double blockReach;
        public final double flyingSpeed;
        public final double swimSpeed;
        public final float eyeHeight;

        /** Varlığın gövde boyutları. */
        public final float width;
        public final float height;

        /** Tip bilinen bir morphun yeteneği yoksa küme YİNE DE mutable'dır. */
        public final Set<MorphAbility> abilities;

        /**
         * Core attributes missing from the entity fall back to fixed values: speed 0.1, damage
         * 1.0, attack speed 4.0, follow range 32.0, and 0.0 for armor, toughness, knockback
         * resistance and step.
         */
        public MorphData(LivingEntity entity) {
            this.maxHealth = entity.m_21233_();

            AttributeInstance speedAttr = entity.m_21051_(Attributes.f_22279_);
            this.movementSpeed = speedAttr != null ? speedAttr.m_22115_() : 0.1;

            AttributeInstance attackAttr = entity.m_21051_(Attributes.f_22281_);
            this.attackDamage = attackAttr != null ? attackAttr.m_22115_() : 1.0;

            AttributeInstance attackSpeedAttr = entity.m_21051_(Attributes.f_22283_);
            this.attackSpeed = attackSpeedAttr != null ? attackSpeedAttr.m_22115_() : 4.0;

            AttributeInstance armorAttr = entity.m_21051_(Attributes.f_22284_);
            this.armor = armorAttr != null ? armorAttr.m_22115_() : 0.0;

            AttributeInstance toughnessAttr = entity.m_21051_(Attributes.f_22285_);
            this.armorToughness = toughnessAttr != null ? toughnessAttr.m_22115_() : 0.0;

            AttributeInstance knockbackAttr = entity.m_21051_(Attributes.f_22278_);
            this.knockbackResistance = knockbackAttr != null ? knockbackAttr.m_22115_() : 0.0;

            AttributeInstance followAttr = entity.m_21051_(Attributes.f_22277_);
            this.followRange = followAttr != null ? followAttr.m_22115_() : 32.0;

            // Holds the value of Forge's step-height addition attribute, so 0.0 means no added
            // step rather than no step at all.
            AttributeInstance stepAttr = entity.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
            this.stepHeight = stepAttr != null ? stepAttr.m_22115_() : 0.0;

            // These five use -1.0 when the attribute is unregistered or absent on the entity,
            // keeping that case apart from a real 0.0.
            this.attackKnockback = attrValue(entity, "minecraft:attack_knockback");
            this.entityReach = attrValue(entity, "forge:entity_reach");
            this.blockReach = attrValue(entity, "forge:block_reach");
            this.flyingSpeed = attrValue(entity, "minecraft:flying_speed");
            this.swimSpeed = attrValue(entity, "forge:swim_speed");

            this.eyeHeight = entity.m_20192_();
            this.width = entity.m_20205_();
            this.height = entity.m_20206_();

            // EnumSet.copyOf boş ve EnumSet olmayan kümede hata verir; boşsa noneOf kullanılır.
            Set<MorphAbility> scannedAbilities = MorphAbility.scanFrom(entity);
            // EnumSet.copyOf makes a new set, so the stored abilities are separate from the set
            // scanFrom returned.
            this.abilities = scannedAbilities.isEmpty() ? EnumSet.noneOf(MorphAbility.class)
                    : EnumSet.copyOf(scannedAbilities);
        }

        /**
         * Ability checks read only the scanned set, never the attribute values above.
         */
        public boolean canFly() { return abilities.contains(MorphAbility.FLY); }
        public boolean fireImmune() { return abilities.contains(MorphAbility.FIRE_IMMUNE); }
        public boolean canBreatheUnderwater() { return abilities.contains(MorphAbility.WATER_BREATHING); }
        public boolean canClimb() { return abilities.contains(MorphAbility.CLIMB); }
    }

    /** İsteğe bağlı öznitelik kimlikleri kayıtlı olmayabilir; bulunamazsa -1 döner. */
    private static double attrValue(LivingEntity entity, String id) {
        // Every failure path ends in -1.0: a null parsed id, an id with no registered attribute,
        // an entity without that attribute, or any thrown error.
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(id);
            if (rl == null) return -1.0;
            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(rl);
            if (attr == null) return -1.0;
            AttributeInstance inst = entity.m_21051_(attr);
            return inst != null ? inst.m_22115_() : -1.0;
        } catch (Throwable t) {
            return -1.0;
        }
    }

    /**
     * Verilen varlık türü için yetişkin veri (cache'lenmiş).
     * Varlık üretilemiyorsa null döner.
     */
    public static MorphData getData(EntityType<?> type, Level level) {
        // A null type or level returns null without touching the cache.
        if (type == null || level == null) return null;
        // computeIfAbsent builds a missing entry atomically for its key, so the level passed on
        // the first successful call decides the stored data for that type.
        return cache.computeIfAbsent(type, t -> getDataUncached(t, level, false));
    }

    /** Bebek varyant için cache'lenmiş veri (önbellekte yoksa hesaplar). */
    public static MorphData getBabyData(EntityType<?> type, Level level) {
        if (type == null || level == null) return null;
        // Same rules as getData, but stored in babyCache, so one type can hold both an adult and a
        // baby entry.
        return babyCache.computeIfAbsent(type, t -> getDataUncached(t, level, true));
    }

    /**
     * Önbelleğe bakmadan geçici bir varlık üretip veriyi okur; varlık sonra kaldırılır.
     * {@code baby} true ise varlık bebek yapılır, değilse yetişkin olması sağlanır.
     */
    public static MorphData getDataUncached(EntityType<?> type, Level level, boolean baby) {
        if (type == null || level == null) return null;

        Entity entity = null;
        try {
            // The temporary entity is discarded in finally on every path that created it,
            // including early returns and errors.
            entity = type.m_20615_(level);
            // A null result or any non-living entity gives null, since only LivingEntity has the
            // attributes read here.
            if (!(entity instanceof LivingEntity living)) {
                MorphAbility.discardQuietly(entity);
                return null;
            }

            // Adults are passed through BookDragonGenotype.ensureAdult, so adult data is not read
            // from whatever age the entity was created with.
            if (baby) {
                setBabyGeneric(living);
            } else {
                BookDragonGenotype.ensureAdult(living);
            }

            return new MorphData(living);
        } catch (Throwable ex) {
            LOGGER.warn("[MorphDataCache] {} verisi okunamadi, guvenli sifir kullaniliyor: {}",
                    type != null ? type : "null", ex.toString());
            return null;
        } finally {
            if (entity != null) {
                try { entity.m_146870_(); } catch (Throwable ignored) {}
            }
        }
    }

    /** Bilinen bebek destekli türler için bebek bayrağı. */
    private static void setBabyGeneric(LivingEntity living) {
        // The four supported kinds are tested in this order; any other living type is measured as
        // created, so its baby entry comes from an entity that was not made a baby.
        if (living instanceof AgeableMob am) {
            am.m_6863_(true);
        } else if (living instanceof Zombie z) {
            z.m_6863_(true);
        } else if (living instanceof Piglin p) {
            p.m_6863_(true);
        } else if (living instanceof Hoglin h) {
            h.m_6863_(true);
        }
    }

    /**
     * Varyant NBT'sindeki {@code IsBaby} bayrağına göre bebek ya da yetişkin veri döndürür.
     */
    public static MorphData getDataForVariant(EntityType<?> type, Level level, CompoundTag variantNbt) {
        // A null tag counts as adult; only a true IsBaby flag selects the baby cache.
        boolean isBaby = variantNbt != null && variantNbt.m_128471_("IsBaby");
        return isBaby ? getBabyData(type, level) : getData(type, level);
    }

    /**
     * Türün (önbellekli) yetenekleri. Üretilemiyorsa boş küme.
     */
    public static Set<MorphAbility> abilitiesOf(EntityType<?> type, Level level) {
        // Returns the cached snapshot's own mutable set rather than a copy, or an immutable empty
        // set when the type has no data.
        MorphData d = getData(type, level);
        return d != null ? d.abilities : Collections.emptySet();
    }

    /** Önbellekleri boşalt. */
    public static void clearCache() {
        // Both maps are cleared together, so the next request rebuilds adult and baby data from
        // new entities.
        cache.clear();
        babyCache.clear();
    }

    /** Tür için önbellekte veri var mı? */
    public static boolean hasCache(EntityType<?> type) {
        // True if either an adult or a baby entry exists; a type whose build failed is never
        // present.
        return type != null && (cache.containsKey(type) || babyCache.containsKey(type));
    }
}

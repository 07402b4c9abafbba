/*
 * Declares three entity types under the "morphsofpkg" namespace through one deferred register and
 * builds attribute maps for two of them. The register must be attached to the mod event bus
 * through register before any of the RegistryObject fields resolve. Once that is done,
 * registerAttributes and the three availability checks read each entry's presence.
 */
package morph;

import morph.boss.SoulParaziteEntity;
import morph.boss.TransformingVillagerEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MorphEntities {

    /**
     * The suppliers passed to this register do not run when the class loads. They run only after
     * register(modBus) attaches it to the bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "morphsofpkg");

    public static final RegistryObject<EntityType<MorphPartEntity>> MORPH_PART = ENTITY_TYPES.register(
            "morph_part",
            () -> EntityType.Builder.<MorphPartEntity>m_20704_(MorphPartEntity::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20698_()
                    .m_20716_()
                    .m_20719_()
                    .m_20712_("morph_part"));

    public static final RegistryObject<EntityType<TransformingVillagerEntity>> TRANSFORMING_VILLAGER = ENTITY_TYPES.register(
            "transforming_villager",
            () -> EntityType.Builder.<TransformingVillagerEntity>m_20704_(TransformingVillagerEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.45F)
                    .m_20702_(10)
                    .m_20717_(3)
                    .m_20719_()
                    .m_20712_("transforming_villager"));

    public static final RegistryObject<EntityType<SoulParaziteEntity>> SOUL_PARAZITE = ENTITY_TYPES.register(
            "soul_parazite",
            () -> EntityType.Builder.<SoulParaziteEntity>m_20704_(SoulParaziteEntity::new, MobCategory.MISC)
                    .m_20699_(0.6F, 0.4F)
                    .m_20702_(8)
                    .m_20717_(3)
                    .m_20712_("soul_parazite"));

    public static void register(IEventBus modBus) {
        // Attaching the register here lets the three supplier lambdas above run during entity type
        // registration. Until then, isPresent on each field returns false.
        ENTITY_TYPES.register(modBus);
    }

    /** Attribute haritasını yalnızca kayıtlı varlıklar için ekler. */
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each put is guarded by isPresent so the event never receives a type that was not
        // registered. MORPH_PART never gets an attribute map here.
        if (TRANSFORMING_VILLAGER.isPresent()) {
            event.put(TRANSFORMING_VILLAGER.get(), TransformingVillagerEntity.createAttributes().m_22265_());
        }
        if (SOUL_PARAZITE.isPresent()) {
            event.put(SOUL_PARAZITE.get(), SoulParaziteEntity.createAttributes().m_22265_());
        }
    }

    /**
     * Only MORPH_PART is checked here. The boss and parasite types have their own checks below.
     */
    public static boolean available() {
        return MORPH_PART.isPresent();
    }

    /** Boss varlığının kayıtlı olup olmadığı. */
    public static boolean bossAvailable() {
        return TRANSFORMING_VILLAGER.isPresent();
    }

    public static boolean parasiteAvailable() {
        return SOUL_PARAZITE.isPresent();
    }

    private MorphEntities() {
    }
}

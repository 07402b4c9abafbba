package morph;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's items, registered through a {@code DeferredRegister}.
 */
public final class MorphItems {
    /** Registry path of the soul-belt item. */
    public static final String SOUL_BELT_PATH = "soul_belt";

    /**
     * The entries below exist only once register has hooked ITEMS onto the mod bus; before that
     * the RegistryObjects are not present.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "morphsofpkg");

    /**
     * Soul belt (RARE, stacks to 1).
     */
    public static final RegistryObject<Item> SOUL_BELT =
            ITEMS.register(SOUL_BELT_PATH, () -> new SoulBeltItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.RARE)));

    /**
     * Soul capsule (EPIC, stacks to 1).
     */
    public static final RegistryObject<Item> SOUL_CAPSULE =
            ITEMS.register("soul_capsule", () -> new SoulCapsuleItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.EPIC)));

    /**
     * Spawn egg for the transforming villager. {@link ForgeSpawnEggItem} resolves the type
     * lazily through a supplier.
     */
    public static final RegistryObject<Item> TRANSFORMING_VILLAGER_SPAWN_EGG =
            ITEMS.register("transforming_villager_spawn_egg", () -> new ForgeSpawnEggItem(
                    MorphEntities.TRANSFORMING_VILLAGER, 0x1B1230, 0x59E0CF, new Item.Properties()));

    /** Hooks the item registry into the mod event bus. */
    public static void register(IEventBus modBus) {
        // Must receive the mod event bus; the entries are registered when that bus fires the
        // registry event.
        ITEMS.register(modBus);
    }

    /** True once {@link #SOUL_BELT} has been registered. */
    public static boolean available() {
        // False until the soul belt has been registered.
        return SOUL_BELT.isPresent();
    }

    /** True if {@code stack} is the soul-belt item. Safe (returns false if unregistered/empty/null). */
    public static boolean isSoulBelt(ItemStack stack) {
        // Null and empty stacks return false first, and available() is checked before
        // SOUL_BELT.get(), so get() only runs once the entry is present.
        return stack != null && !stack.m_41619_() && available() && stack.m_150930_(SOUL_BELT.get());
    }

    private MorphItems() {
    }
}

// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft 1.20.1): the vanilla registries the mod looks in.
package net.minecraft.core.registries;

import java.util.Iterator;
import java.util.Set;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

/** Entity types, blocks and items are the same registries as Forge's (as under Forge); the rest are filled by their vanilla classes. */
public class BuiltInRegistries {
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = forge(ForgeRegistries.ENTITY_TYPES);
    /** BLOCK */
    public static final Registry<Block> f_256975_ = forge(ForgeRegistries.BLOCKS);
    /** ITEM */
    public static final Registry<Item> f_257033_ = forge(ForgeRegistries.ITEMS);
    /** CAT_VARIANT */
    public static final Registry<CatVariant> f_256754_ = new MappedRegistry<>(
            ResourceKey.m_135788_(new ResourceLocation("cat_variant")), "net.minecraft.world.entity.animal.CatVariant");
    /** VILLAGER_TYPE */
    public static final Registry<VillagerType> f_256934_ = new MappedRegistry<>(
            ResourceKey.m_135788_(new ResourceLocation("villager_type")), "net.minecraft.world.entity.npc.VillagerType");

    /** CREATIVE_MODE_TAB: filled by the DeferredRegisters of the creative tabs' key */
    public static final Registry<net.minecraft.world.item.CreativeModeTab> f_279662_ = new MappedRegistry<>(
            Registries.f_279569_, null);

    /**
     * Forwards each call to the Forge registry. Vanilla types BLOCK, ITEM and ENTITY_TYPE as
     * DefaultedRegistry, falling back to air, air and pig for unknown ids; this wrapper adds no
     * default of its own.
     */
    private static <T> Registry<T> forge(IForgeRegistry<T> registry) {
        return new Registry<T>() {
            @Override
            public ResourceKey<? extends Registry<T>> m_123023_() {
                return registry.getRegistryKey();
            }

            @Override
            public ResourceLocation m_7981_(T value) {
                return registry.getKey(value);
            }

            @Override
            public T m_7745_(ResourceLocation id) {
                return registry.getValue(id);
            }

            @Override
            public boolean m_7804_(ResourceLocation id) {
                return registry.containsKey(id);
            }

            @Override
            public Set<ResourceLocation> m_6566_() {
                return registry.getKeys();
            }

            @Override
            public Iterator<T> iterator() {
                return registry.iterator();
            }
        };
    }
}

// Stand-in for net.minecraft.world.item.Items (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /**
     * Every entry here is a plain item, so bows, potions, tridents, elytra, pearls and tools do
     * nothing special on use and have no durability, unlike Minecraft's own item classes.
     */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_41940_ = register("poppy", new Item(new Item.Properties()));
    public static final Item f_42386_ = register("iron_axe", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42411_ = register("bow", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42425_ = register("golden_sword", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42430_ = register("golden_axe", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42584_ = register("ender_pearl", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_42589_ = register("potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42680_ = register("player_head", new Item(new Item.Properties()));
    public static final Item f_42713_ = register("trident", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42714_ = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item f_42717_ = register("crossbow", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42736_ = register("splash_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42739_ = register("lingering_potion", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42741_ = register("elytra", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_151025_ = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item f_151079_ = register("glow_berries", new Item(new Item.Properties()));
    public static final Item f_271133_ = register("torchflower_seeds", new Item(new Item.Properties()));
    public static final Item f_276594_ = register("pitcher_pod", new Item(new Item.Properties()));

    static {
        // Only these two are block items here; in Minecraft the poppy, seeds, pod and berries also
        // place blocks.
        register("crafting_table", new BlockItem(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("crafting_table")),
                new Item.Properties()));
        register("red_bed", new BlockItem(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("red_bed")),
                new Item.Properties().m_41487_(1)));
    }

    private static Item register(String id, Item item) {
        ForgeRegistries.ITEMS.register(id, item);
        return item;
    }
}

// Stand-in for net.minecraft.world.item.Item (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    /** BY_BLOCK: each block's item, filled as block items are made. */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();

    private final int maxStackSize;
    private final Rarity rarity;
    private String descriptionId;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.rarity = properties.rarity;
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getDescriptionId: "item.namespace.path" from the item's registry id. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
            if (id == null) id = ForgeRegistries.ITEMS.getKey(Items.f_41852_);
            descriptionId = "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescriptionId(ItemStack) */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getName */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** use: the held stack, unchanged. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Always passes the held stack back, while Minecraft's item starts eating when it is
        // edible.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** useOn */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** interactLivingEntity */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** appendHoverText */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public static class Properties {
        int maxStackSize = 64;
        Rarity rarity = Rarity.COMMON;

        /** stacksTo */
        public Item.Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** rarity */
        public Item.Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}

/*
 * Turns an empty glass bottle into a soul capsule holding one soul parasite's saved NBT, and turns
 * the capsule back into a live parasite when it is used on a block face. capture is reached both
 * from this item's own entity-interaction override and from SoulCapsuleEvents; it writes the
 * entity data and a clamped loose-tick count under two tag keys. The block-use path reads the same
 * keys, spawns the entity beside the clicked face and hands back an empty bottle. hasParasite,
 * which checks for a compound under TAG_PARASITE, gates release, the tooltip and recapture.
 */
package morph;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import morph.boss.SoulParaziteEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * A glass bottle that can contain one trapped soul parasite. The empty bottle stays empty until it
 * actually touches a soul parasite; then it becomes this capsule item and stores the entity NBT.
 */
public class SoulCapsuleItem extends Item {
    /**
     * Tag keys shared by writeParasite, the release path, hasParasite and the tooltip; renaming
     * them leaves data already on stacks unread.
     */
    public static final String TAG_PARASITE = "CapsuleParasite";
    public static final String TAG_OUTSIDE  = "CapsuleOutside";
    /**
     * Cap on the stored loose-tick count, applied when writing and again when reading; at the 20
     * ticks per second used by secondsString, 2400 ticks shows as 2:00.
     */
    public static final int MAX_OUTSIDE = 2400;

    public SoulCapsuleItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (target instanceof SoulParaziteEntity parasite) {
            return capture(player, stack, parasite) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    /**
     * Returns true whenever the interaction counts as handled, including the client-side case and
     * a full capsule, which only shows a warning; returns false when the item does not apply or
     * the entity cannot be saved.
     */
    public static boolean capture(Player player, ItemStack stack, SoulParaziteEntity parasite) {
        if (player == null || stack == null || parasite == null || parasite.m_213877_()) return false;
        if (!MorphItems.SOUL_CAPSULE.isPresent()) return false;

        boolean emptyBottle = stack.m_150930_(Items.f_42590_);
        boolean capsule = stack.m_150930_(MorphItems.SOUL_CAPSULE.get());
        if (!emptyBottle && !capsule) return false;
        // The client only reports success; the stack and the entity are changed on the server side
        // alone.
        if (player.m_9236_().f_46443_) return true;
        if (capsule && hasParasite(stack)) {
            player.m_5661_(Component.m_237115_("morph.capsule.full").m_130940_(ChatFormatting.RED), true);
            return true;
        }

        CompoundTag stored = new CompoundTag();
        try {
            // If saving the entity throws, capture returns false before any stack is touched or
            // the entity is removed, so the parasite stays in the world.
            parasite.m_20240_(stored);
        } catch (Throwable ignored) {
            return false;
        }
        // Clamps the parasite's loose ticks into 0..2400; for example, -5 is stored as 0 and 3000
        // as 2400.
        int outside = Math.min(MAX_OUTSIDE, Math.max(0, parasite.getLooseTicks()));
        if (emptyBottle) {
            ItemStack filled = new ItemStack(MorphItems.SOUL_CAPSULE.get());
            writeParasite(filled, stored, outside);
            // An empty bottle is used up one at a time and a new capsule stack is created; a
            // capsule without a parasite is filled in place.
            giveFilled(player, stack, filled);
        } else {
            writeParasite(stack, stored, outside);
            syncInventory(player);
        }

        parasite.m_5496_(SoundEvents.f_11770_, 1.0f, 1.35f);
        // The entity is removed only after its data has been written to a stack.
        parasite.m_146870_();
        player.m_5661_(Component.m_237110_("morph.capsule.captured",
                Component.m_237115_("entity.morphsofpkg.soul_parazite")).m_130940_(ChatFormatting.AQUA), true);
        return true;
    }

    private static void writeParasite(ItemStack stack, CompoundTag stored, int outside) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128365_(TAG_PARASITE, stored);
        tag.m_128405_(TAG_OUTSIDE, outside);
    }

    private static void giveFilled(Player player, ItemStack bottleStack, ItemStack filled) {
        bottleStack.m_41774_(1);
        // If adding the capsule to the inventory fails, it is dropped at the player instead.
        if (!player.m_150109_().m_36054_(filled)) {
            player.m_36176_(filled, false);
        }
        syncInventory(player);
    }

    /**
     * Marks the inventory changed and broadcasts the open container menu so the client sees the
     * altered stack; any failure is swallowed because the capture has already happened.
     */
    private static void syncInventory(Player player) {
        try {
            player.m_150109_().m_6596_();
            if (player.f_36096_ != null) player.f_36096_.m_38946_();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        ItemStack stack = context.m_43722_();
        // Only a capsule that holds a parasite can be released; an empty capsule passes to other
        // handlers.
        if (!hasParasite(stack)) return InteractionResult.PASS;
        if (level.f_46443_) return InteractionResult.SUCCESS;

        if (!(level instanceof ServerLevel server)) return InteractionResult.PASS;
        CompoundTag tag = stack.m_41784_();
        CompoundTag stored = tag.m_128469_(TAG_PARASITE);
        SoulParaziteEntity parasite = MorphEntities.SOUL_PARAZITE.get().m_20615_(server);
        if (parasite == null) return InteractionResult.PASS;
        // A load failure is ignored, so the parasite still spawns with default data at the chosen
        // spot.
        try {
            parasite.m_20258_(stored);
        } catch (Throwable ignored) {
        }

        // The spawn point is the block next to the clicked face, centred horizontally and raised
        // 0.1; clicking the top of the block at (3,64,7) gives (3.5, 65.1, 7.5).
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.1;
        double z = pos.m_123343_() + 0.5;
        parasite.m_7678_(x, y, z, context.m_8125_().m_122435_(), 0.0f);
        parasite.m_21530_();
        // Restores the stored loose-tick count, clamped again to 0..2400 so out-of-range tag
        // values cannot pass through.
        parasite.setLooseTicks(Mth.m_14045_(tag.m_128451_(TAG_OUTSIDE), 0, MAX_OUTSIDE));
        // If the level does not add the entity, the capsule is kept unchanged.
        if (!server.m_7967_(parasite)) return InteractionResult.PASS;

        Player releaser = context.m_43723_();
        if (releaser != null) {
            // With a player, the hand's capsule is replaced by one empty bottle; without one, the
            // stack shrinks by one and no bottle is returned.
            releaser.m_21008_(context.m_43724_(), new ItemStack(Items.f_42590_));
        } else {
            stack.m_41774_(1);
        }
        server.m_6263_(null, x, y, z, SoundEvents.f_12404_, SoundSource.PLAYERS, 0.9f, 0.85f);
        if (context.m_43723_() != null) {
            context.m_43723_().m_5661_(Component.m_237115_("morph.capsule.freed").m_130940_(ChatFormatting.DARK_AQUA), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (!hasParasite(stack)) return;
        tooltip.add(Component.m_237110_("morph.capsule.holding",
                Component.m_237115_("entity.morphsofpkg.soul_parazite"))
                .m_130940_(ChatFormatting.AQUA));
        // Shift details are read only on the client distribution, because SoulCapsuleClient uses
        // client-only screen code.
        if (FMLEnvironment.dist.isClient() && SoulCapsuleClient.shiftDown()) {
            int outside = Math.min(MAX_OUTSIDE, stack.m_41784_().m_128451_(TAG_OUTSIDE));
            // The remaining hunt delay counts down from 2400; a capsule stored with 600 loose
            // ticks shows 1800 ticks, which secondsString renders as 1:30.
            int remaining = Math.max(0, MAX_OUTSIDE - outside);
            tooltip.add(Component.m_237110_("morph.capsule.hunt_delay", secondsString(remaining))
                    .m_130940_(remaining <= 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
    }

    public static boolean hasParasite(ItemStack stack) {
        CompoundTag tag = stack == null ? null : stack.m_41783_();
        // Tag type 10 is the NBT compound id, so a non-compound value under the key does not count
        // as a parasite.
        return tag != null && tag.m_128425_(TAG_PARASITE, 10);
    }

    /**
     * Integer division drops partial seconds; 1250 ticks is 62 seconds, shown as 1:02.
     */
    public static String secondsString(int ticks) {
        int seconds = ticks / 20;
        return (seconds / 60) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60);
    }

    public static ItemStack creativeFilledStack() {
        if (!MorphItems.SOUL_CAPSULE.isPresent()) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(MorphItems.SOUL_CAPSULE.get());
        CompoundTag stored = new CompoundTag();
        stored.m_128359_("id", "morphsofpkg:soul_parazite");
        // The creative stack holds only an entity id and the full 2400 loose ticks, so its tooltip
        // shows a 0:00 delay in gold.
        writeParasite(stack, stored, MAX_OUTSIDE);
        return stack;
    }
}

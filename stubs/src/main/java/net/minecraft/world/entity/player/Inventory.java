// Stand-in for net.minecraft.world.entity.player.Inventory (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    private final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /** Puts the stack into the first free main slot; false when there is none. */
    public boolean m_36054_(ItemStack stack) {
        // Unlike Minecraft, never merges into a matching stack and never adds part of a stack.
        if (stack.m_41619_()) return false;
        for (int i = 0; i < f_35974_.size(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
                m_6596_();
                return true;
            }
        }
        return false;
    }

    /** save: every stack that is not empty, with its slot (main 0-35, armor 100-103, offhand 150). */
    public ListTag m_36026_(ListTag out) {
        int[] base = {0, 100, 150};
        for (int c = 0; c < compartments.size(); c++) {
            for (int i = 0; i < compartments.get(c).size(); i++) {
                if (compartments.get(c).get(i).m_41619_()) continue;
                CompoundTag tag = new CompoundTag();
                tag.m_128344_("Slot", (byte) (base[c] + i));
                out.add(compartments.get(c).get(i).m_41739_(tag));
            }
        }
        return out;
    }

    /** load: empties the inventory, then puts each saved stack back into its slot. */
    public void m_36035_(ListTag saved) {
        compartments.forEach(list -> list.replaceAll(s -> ItemStack.f_41583_));
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag tag = saved.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < 100 + f_35975_.size()) f_35975_.set(slot - 100, stack);
            else if (slot == 150) f_35976_.set(0, stack);
        }
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    /**
     * Does nothing here; Minecraft's inventory increments its change counter.
     */
    @Override
    public void m_6596_() {
    }
}

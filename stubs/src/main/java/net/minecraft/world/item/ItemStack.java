// Stand-in for net.minecraft.world.item.ItemStack (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(Item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** getCount */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow */
    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    /** shrink */
    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    /** getTag */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** copy: an independent stack with the same item, count and a copy of the tag. */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** save: the item id, the count and the tag, as player data stores a stack. */
    public CompoundTag m_41739_(CompoundTag out) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** of: the stack saved in the tag; empty for an unknown item. */
    public static ItemStack m_41712_(CompoundTag saved) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item item = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack;
    }

    /** getHoverName */
    public Component m_41786_() {
        return m_41720_().m_7626_(this);
    }

    /** matches: both empty, or the same item, count and tag. */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        if (a.m_41619_() || b.m_41619_()) return false;
        return a.count == b.count && a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag);
    }
}

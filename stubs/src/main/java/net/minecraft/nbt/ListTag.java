// Stand-in for net.minecraft.nbt.ListTag (Minecraft 1.20.1): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) 0);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override public byte m_7060_() { return TAG_LIST; }

    /** getElementType: 0 while empty and untyped */
    public byte m_7264_() {
        return type;
    }

    /** copy (deep) */
    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    private void checkType(Tag tag) {
        if (tag.m_7060_() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == 0) {
            type = tag.m_7060_();
        } else if (type != tag.m_7060_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
    }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    @Override
    public Tag set(int i, Tag tag) {
        // Unlike the game, which keeps the type on set, replacing the only element may change it
        // here: a one-int list can take a string.
        if (list.size() == 1) type = 0;
        checkType(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        checkType(tag);
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        // Unlike the game, emptying the list leaves the element type as it was, so m_7264_ keeps
        // it; only clear resets it to 0.
        return list.remove(i);
    }

    @Override
    public void clear() {
        list.clear();
        type = 0;
    }

    /** getCompound: the element if it is a compound, else a new empty one */
    public CompoundTag m_128728_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    /** getString: the text of a string element, the SNBT of any other, "" out of range */
    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t.m_7060_() == TAG_STRING ? t.m_7916_() : t.toString();
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ListTag l && list.equals(l.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}

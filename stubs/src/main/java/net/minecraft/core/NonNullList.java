// Stand-in for net.minecraft.core.NonNullList (Minecraft 1.20.1): a list that refuses null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    /** create: empty, growable */
    public static <E> NonNullList<E> m_122779_() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    /** withSize: fixed size, filled with the default */
    @SuppressWarnings("unchecked")
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        Object[] items = new Object[size];
        Arrays.fill(items, defaultValue);
        return new NonNullList<>(Arrays.asList((E[]) items), defaultValue);
    }

    @Override
    public E get(int i) {
        return list.get(i);
    }

    @Override
    public E set(int i, E value) {
        Objects.requireNonNull(value);
        return list.set(i, value);
    }

    @Override
    public void add(int i, E value) {
        Objects.requireNonNull(value);
        list.add(i, value);
    }

    @Override
    public E remove(int i) {
        return list.remove(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        if (defaultValue == null) {
            super.clear();
        } else {
            for (int i = 0; i < size(); i++) set(i, defaultValue);
        }
    }
}

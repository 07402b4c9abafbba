// Stand-in for net.minecraft.core.Holder (Minecraft 1.20.1): a registry value, with its key when it has one.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** A value registered under a key. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}

// Stand-in for net.minecraftforge.common.util.NonNullSupplier (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}

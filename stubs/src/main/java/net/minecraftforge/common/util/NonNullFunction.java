// Stand-in for net.minecraftforge.common.util.NonNullFunction (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}

// Stand-in for net.minecraftforge.common.util.NonNullPredicate (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullPredicate<T> {
    boolean test(T t);
}

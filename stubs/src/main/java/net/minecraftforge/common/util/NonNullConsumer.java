// Stand-in for net.minecraftforge.common.util.NonNullConsumer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullConsumer<T> {
    void accept(T t);
}

// Stand-in for net.minecraftforge.common.util.LazyOptional (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.util;

public class LazyOptional {
}

// Stand-in for net.minecraft.core.NonNullList (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.core;

public class NonNullList {
}

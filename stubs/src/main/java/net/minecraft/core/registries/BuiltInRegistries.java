// Stand-in for net.minecraft.core.registries.BuiltInRegistries (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}

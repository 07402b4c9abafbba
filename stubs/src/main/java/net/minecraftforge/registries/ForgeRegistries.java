// Stand-in for net.minecraftforge.registries.ForgeRegistries (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

public class ForgeRegistries {
}

// Stand-in for net.minecraftforge.fml.loading.FMLPaths (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.loading;

public class FMLPaths {
}

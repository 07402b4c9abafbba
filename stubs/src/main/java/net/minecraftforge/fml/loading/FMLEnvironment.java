// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}

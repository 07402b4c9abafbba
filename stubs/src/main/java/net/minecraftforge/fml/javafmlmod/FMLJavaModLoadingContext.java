// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}

// Stand-in for net.minecraftforge.fml.ModList (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml;

public class ModList {
}

// Stand-in for net.minecraftforge.common.ForgeSpawnEggItem (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common;

public class ForgeSpawnEggItem {
}

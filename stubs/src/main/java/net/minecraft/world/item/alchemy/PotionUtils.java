// Stand-in for net.minecraft.world.item.alchemy.PotionUtils (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.item.alchemy;

public class PotionUtils {
}

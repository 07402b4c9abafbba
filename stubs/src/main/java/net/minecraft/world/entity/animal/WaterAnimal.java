// Stand-in for net.minecraft.world.entity.animal.WaterAnimal (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.animal;

public class WaterAnimal {
}

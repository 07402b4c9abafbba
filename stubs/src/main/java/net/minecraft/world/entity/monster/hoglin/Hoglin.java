// Stand-in for net.minecraft.world.entity.monster.hoglin.Hoglin (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin {
}

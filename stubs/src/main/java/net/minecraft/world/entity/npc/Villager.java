// Stand-in for net.minecraft.world.entity.npc.Villager (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.entity.npc;

public class Villager {
}

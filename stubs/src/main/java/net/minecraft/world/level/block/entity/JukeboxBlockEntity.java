// Stand-in for net.minecraft.world.level.block.entity.JukeboxBlockEntity (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.world.level.block.entity;

public class JukeboxBlockEntity {
}

// Stand-in for net.minecraft.client.renderer.entity.player.PlayerRenderer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}

// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.player;

public class LocalPlayer {
}

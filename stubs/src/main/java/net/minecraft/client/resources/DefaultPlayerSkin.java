// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}

// Stand-in for net.minecraft.resources.ResourceKey (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.resources;

public class ResourceKey {
}

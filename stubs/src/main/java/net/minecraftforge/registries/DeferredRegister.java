// Stand-in for net.minecraftforge.registries.DeferredRegister (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

public class DeferredRegister {
}

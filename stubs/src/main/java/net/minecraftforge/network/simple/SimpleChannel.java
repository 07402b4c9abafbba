// Stand-in for net.minecraftforge.network.simple.SimpleChannel (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}

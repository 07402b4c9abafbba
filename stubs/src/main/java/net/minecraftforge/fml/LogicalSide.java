// Stand-in for net.minecraftforge.fml.LogicalSide (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml;

public class LogicalSide {
}

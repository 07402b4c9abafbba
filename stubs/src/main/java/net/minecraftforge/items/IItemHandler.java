// Stand-in for net.minecraftforge.items.IItemHandler (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.items;

public class IItemHandler {
}

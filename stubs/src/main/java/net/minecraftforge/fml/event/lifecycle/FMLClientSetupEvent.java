// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}

// Stand-in for net.minecraftforge.eventbus.api.SubscribeEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.eventbus.api;

public class SubscribeEvent {
}

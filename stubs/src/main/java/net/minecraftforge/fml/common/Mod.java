// Stand-in for net.minecraftforge.fml.common.Mod (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.common;

public class Mod {
    public static class EventBusSubscriber {
    }
}

// Stand-in for net.minecraftforge.common.ForgeConfigSpec (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue {
    }
    public static class DoubleValue {
    }
}

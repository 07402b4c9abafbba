// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
    }
}

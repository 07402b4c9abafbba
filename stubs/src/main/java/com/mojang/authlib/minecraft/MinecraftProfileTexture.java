// Stand-in for com.mojang.authlib.minecraft.MinecraftProfileTexture (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public static class Type {
    }
}

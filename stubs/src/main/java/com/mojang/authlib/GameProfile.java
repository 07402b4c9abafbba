// Stand-in for com.mojang.authlib.GameProfile (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.authlib;

public class GameProfile {
}

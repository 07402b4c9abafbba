// Stand-in for com.mojang.authlib.properties.Property (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.authlib.properties;

public class Property {
}

// Stand-in for com.mojang.brigadier.arguments.DoubleArgumentType (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}

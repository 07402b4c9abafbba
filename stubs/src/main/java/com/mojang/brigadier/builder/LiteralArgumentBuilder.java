// Stand-in for com.mojang.brigadier.builder.LiteralArgumentBuilder (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}

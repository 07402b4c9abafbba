// Stand-in for com.mojang.brigadier.context.CommandContext (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.brigadier.context;

public class CommandContext {
}

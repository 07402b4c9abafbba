// Stand-in for com.mojang.brigadier.CommandDispatcher (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.brigadier;

public class CommandDispatcher {
}

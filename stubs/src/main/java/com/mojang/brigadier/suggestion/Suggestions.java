// Stand-in for com.mojang.brigadier.suggestion.Suggestions (Minecraft 1.20.1 / Forge): only what the mod calls.
package com.mojang.brigadier.suggestion;

public class Suggestions {
}

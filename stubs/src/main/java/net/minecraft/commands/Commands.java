// Stand-in for net.minecraft.commands.Commands (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.commands;

public class Commands {
}

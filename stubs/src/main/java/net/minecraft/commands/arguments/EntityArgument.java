// Stand-in for net.minecraft.commands.arguments.EntityArgument (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraft.commands.arguments;

public class EntityArgument {
}

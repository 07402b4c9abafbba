// Stand-in for net.minecraftforge.event.RegisterCommandsEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}

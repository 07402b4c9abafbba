// Stand-in for net.minecraftforge.client.event.RegisterClientCommandsEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent {
}

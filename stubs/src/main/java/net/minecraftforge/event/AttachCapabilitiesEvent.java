// Stand-in for net.minecraftforge.event.AttachCapabilitiesEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event;

public class AttachCapabilitiesEvent {
}

// Stand-in for net.minecraftforge.event.entity.player.PlayerSleepInBedEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerSleepInBedEvent {
}

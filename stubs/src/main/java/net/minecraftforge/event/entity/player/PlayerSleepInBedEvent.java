// Stand-in for net.minecraftforge.event.entity.player.PlayerSleepInBedEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Fired when a player tries to sleep; a problem set by a listener refuses the sleep. */
public class PlayerSleepInBedEvent extends PlayerEvent {
    private Player.BedSleepingProblem result;

    public PlayerSleepInBedEvent(Player player) {
        super(player);
    }

    public Player.BedSleepingProblem getResultStatus() {
        return result;
    }

    public void setResult(Player.BedSleepingProblem result) {
        this.result = result;
    }
}

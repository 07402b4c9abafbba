// Stand-in for net.minecraftforge.common.MinecraftForge (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: gameplay, server, player and client events. */
    public static final IEventBus EVENT_BUS = new EventBus();
}

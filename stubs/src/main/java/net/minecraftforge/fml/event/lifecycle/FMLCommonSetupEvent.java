// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus by the host. */
public class FMLCommonSetupEvent extends Event {
}

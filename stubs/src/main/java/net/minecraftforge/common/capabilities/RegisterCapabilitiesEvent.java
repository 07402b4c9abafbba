// Stand-in for net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus by the host. */
public class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.register(type);
    }
}

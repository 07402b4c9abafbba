// Stand-in for net.minecraftforge.registries.RegisterEvent (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted on the mod bus by the host once per registry (its key: IForgeRegistry.getRegistryKey(), or a
 * vanilla key such as the creative tabs'); every DeferredRegister of that registry then makes its entries.
 */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }
}

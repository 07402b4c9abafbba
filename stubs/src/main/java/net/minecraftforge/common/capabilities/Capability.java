// Stand-in for net.minecraftforge.common.capabilities.Capability (Minecraft 1.20.1 / Forge): only what the mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;

/** A capability key, one per type name (see CapabilityManager.get). */
public class Capability<T> {
    private final String name;
    private boolean registered;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return registered;
    }

    void markRegistered() {
        registered = true;
    }

    /** The given instance when asked for this capability, else empty. */
    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }
}
